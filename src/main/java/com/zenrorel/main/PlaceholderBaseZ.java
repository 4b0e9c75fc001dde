package com.zenrorel.main;

/**
 * Empty abstract class; holds no state and defines no methods.
 */
public abstract class PlaceholderBaseZ {}

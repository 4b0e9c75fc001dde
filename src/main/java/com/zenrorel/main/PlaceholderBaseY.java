package com.zenrorel.main;

/**
 * Empty abstract class with nothing to override or call.
 */
public abstract class PlaceholderBaseY {}

package com.zenrorel.main;

/**
 * Empty abstract class with no members or behavior of its own.
 */
public abstract class PlaceholderBaseA {}

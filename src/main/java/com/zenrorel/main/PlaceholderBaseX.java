package com.zenrorel.main;

/**
 * Empty abstract class; declares no fields, methods or constructors here.
 */
public abstract class PlaceholderBaseX {}

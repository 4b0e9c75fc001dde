/*
 * Declares an empty abstract base type with no members.
 */
package com.zenrorel.main;

public abstract class MainBase {
}

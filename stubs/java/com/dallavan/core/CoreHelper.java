/*
 * Stand-in for the maker's helper type (com.dallavan.core, not available); the app only names the type.
 */
package com.dallavan.core;

public class CoreHelper {
}

/*
 * Stand-in for the maker's exit callback (com.dallavan.core, not available).
 */
package com.dallavan.core;

public interface ExitCallback {
    void onExit();
}

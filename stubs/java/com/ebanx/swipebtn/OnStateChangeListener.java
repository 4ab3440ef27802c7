/*
 * Stand-in for com.ebanx.swipebtn.OnStateChangeListener (swipe-button library, not served here).
 */
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}

// Stand-in for the swipe button library's OnStateChangeListener: told when a SwipeButton turns on or off.
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}

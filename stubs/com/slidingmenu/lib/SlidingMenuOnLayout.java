// Stand-in for the SlidingMenu fork's layout hook: told after each layout pass of a SlidingMenu.
package com.slidingmenu.lib;

public interface SlidingMenuOnLayout {
    void slidingMenuOnLayout();
}

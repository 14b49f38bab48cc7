package com.lanmelix.bluetooth;

/**
 * Told by ControlActivity's pager when a page is left or shown.
 */
public interface FragmentLifecycle {
    void onPauseFragment();

    void onResumeFragment();
}

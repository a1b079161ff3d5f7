package com.bramebex.views;

/**
 * Opened from the tracking notification: the running journey, shown by the tracking screen.
 */
public class UserOnline extends StartTracking {
}

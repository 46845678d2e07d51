package com.xis.android;

/**
 * Stand-in for the game engine's NativeService: delivers each event to the native side at once.
 */
public class NativeService {
    public static void pushEvent(Event event) {
        event.process();
    }
}

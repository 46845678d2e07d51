package com.xis.android;

/**
 * Stand-in for the game engine's Event: work queued for the engine's native side.
 */
public abstract class Event {
    public abstract void process();
}

package com.lanrino.ioioscript;

/**
 * Calls the named script function with "event" as its argument, on whatever thread runs it.
 */
public class EventRunnable implements Runnable {

    public final String eventName;
    public final ChromeClient outer;

    public EventRunnable(ChromeClient outer, String eventName) {
        this.outer = outer;
        this.eventName = eventName;
    }

    @Override
    public void run() {
        this.outer.engine.callFunction( this.eventName, "event", 0 );
    }
}

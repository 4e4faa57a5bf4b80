package com.lanrino.ioioscript;

/**
 * Runs the script text in the V8 engine, under the source name "event", on whatever thread runs it.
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
        this.outer.v8.executeScript( this.eventName, "event", 0 );
    }
}

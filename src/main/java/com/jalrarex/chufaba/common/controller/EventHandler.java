/*
 * Base for handlers registered with EventController. Each subclass fixes the enum constant it
 * responds to and implements handle, which receives the dispatch arguments unchanged.
 */
package com.jalrarex.chufaba.common.controller;

public abstract class EventHandler {

    private String name = "EventHandler(default)";

    Enum event;

    protected EventHandler(Enum event, String name) {
        this.event = event;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public abstract void handle(Object... args);
}

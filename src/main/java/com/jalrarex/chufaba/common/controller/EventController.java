/*
 * Keeps a list of EventHandler objects, each tied to one enum constant, and calls every handler
 * whose constant equals the one passed to dispatchEvent. Adding, removing and copying the list all
 * synchronize on one private lock, so handlers may be registered from several threads. Dispatch
 * runs the handlers on the caller's thread, outside the lock. The name only labels debug log
 * lines.
 */
package com.jalrarex.chufaba.common.controller;

import com.jalrarex.chufaba.util.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventController {
    private final Object lock = new Object();

    private String name = "EventController(default)";

    private final List<EventHandler> handlers = new ArrayList<EventHandler>();

    public EventController(String name) {
        this.name = name;
    }

    public void addHandler(EventHandler handler) {
        // A handler with a null event could never match in dispatchEvent, so it is refused here
        // rather than kept silently.
        if (handler.event == null) {
            throw new IllegalArgumentException("EventHandler.mEvent must not be null");
        }

        synchronized (lock) {
            handlers.add(handler);
        }
        LogUtils.debug(name, handler.event + " added handler " + handler);
    }

    public void removeHandler(EventHandler handler) {
        synchronized (lock) {
            // Removes only the first equal entry; a handler added twice stays registered once and
            // is still called on each dispatch.
            handlers.remove(handler);
        }
        LogUtils.debug(name, handler.event + " removed handler " + handler);
    }

    public void removeHandlers(Enum event) {
        synchronized (lock) {
            Iterator<EventHandler> iterator = handlers.iterator();
            while (iterator.hasNext()) {
                EventHandler currentHandler = iterator.next();
                // Matches on the handler's event, so every handler for that constant is dropped,
                // whoever added it; a null argument removes nothing.
                if (currentHandler != null && currentHandler.event != null && currentHandler.event.equals(event)) {
                    iterator.remove();
                }
            }
        }
        LogUtils.debug(name, " removed handle :" + event);
    }

    /**
     * Handlers run on the calling thread and get args unchanged. A copy of the list taken under the
     * lock is iterated, so handlers added or removed meanwhile take effect from the next dispatch.
     */
    public void dispatchEvent(Enum event, Object... args) {
        // A null event cannot equal any handler's event, so the method returns before copying the
        // list.
        if (event == null) {
            return;
        }
        List<EventHandler> current;
        synchronized (lock) {
            current = new ArrayList<EventHandler>(handlers);
        }
        for (EventHandler handler : current) {
            if (event.equals(handler.event)) {
                handler.handle(args);
                LogUtils.debug(name, event + " handled by " + handler);
            }
        }
    }
}

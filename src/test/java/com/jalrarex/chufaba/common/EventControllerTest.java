/*
 * Checks EventController's dispatch against a handler being added from another thread in the
 * middle of it. The first handler registers a third handler on a new thread and joins it before
 * returning, so the addition is complete while the dispatch is still running. The test then
 * expects exactly the two handlers registered beforehand to run, in registration order, with no
 * exception escaping dispatchEvent.
 */
package com.jalrarex.chufaba.common;

import static org.junit.Assert.assertEquals;

import com.jalrarex.chufaba.common.controller.EventController;
import com.jalrarex.chufaba.common.controller.EventHandler;
import com.jalrarex.chufaba.common.controller.MainContext.MainEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The controller that sends each event to the handlers the screens register for it. */
@RunWith(RobolectricTestRunner.class)
public class EventControllerTest {

    /**
     * Each entry is a handler's name followed by the first argument it received.
     */
    private final List<String> handled = new ArrayList<>();

    private EventHandler handler(String name, Runnable then) {
        // Every handler listens for the same event under its own name, and reads args[0], so a
        // dispatch with no arguments would throw here.
        return new EventHandler(MainEvent.FRIEND_LIST_CHANGED, name) {
            @Override
            public void handle(Object... args) {
                handled.add(name + " " + args[0]);
                then.run();
            }
        };
    }

    @Test
    public void aHandlerAddedOnAnotherThreadDuringADispatchLeavesTheDispatchWhole() {
        EventController controller = new EventController("test");
        controller.addHandler(handler("first", () -> {
            // join makes sure the late handler is fully added before the first handler returns and
            // the dispatch goes on to the second.
            Thread screen = new Thread(() -> controller.addHandler(handler("late", () -> { })));
            screen.start();
            try {
                screen.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }));
        controller.addHandler(handler("second", () -> { }));

        // The 1 becomes args[0], producing entries such as "first 1".
        controller.dispatchEvent(MainEvent.FRIEND_LIST_CHANGED, 1);

        // The late handler is absent: one added during a dispatch is not called by that same
        // dispatch.
        assertEquals(Arrays.asList("first 1", "second 1"), handled);
    }
}

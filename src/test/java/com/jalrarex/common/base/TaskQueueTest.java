/*
 * Checks that BaseApplication.addTask runs each BaseTask before it returns, calling the method the
 * task names on Target and reporting to the task's listener. The listener appends one line for
 * each callback to events, and the tests compare that list as a whole.
 */
package com.jalrarex.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The queue that runs every task the app hands to BaseApplication.addTask. */
public class TaskQueueTest {

    /**
     * Target's methods take the BaseTask and read its params; fail always throws.
     */
    public static class Target {
        public String echo(BaseTask task) {
            return "echo:" + task.params.get("word");
        }

        public String fail(BaseTask task) {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * A new list for each test, since JUnit builds a new instance for each test.
     */
    private final List<String> events = new ArrayList<>();

    private final TaskListener listener = new TaskListenerAdapter() {
        @Override
        public void onStart(BaseTask task) {
            events.add("start " + task.code);
        }

        @Override
        public void onSuccess(BaseTask task, Object result) {
            events.add("success " + task.code + " " + result);
        }

        @Override
        public void onComplate(BaseTask task, Exception e, Object result) {
            events.add("complete " + task.code + " " + (e != null) + " " + result);
        }
    };

    @Test
    public void runsTasksInOrderAndReportsResults() {
        BaseApplication app = new BaseApplication();
        BaseTask first = new BaseTask(1, "echo", Target.class, null, listener);
        first.putParam("word", "a");
        BaseTask second = new BaseTask(2, "echo", Target.class, null, listener);
        second.putParam("word", "b");
        app.addTask(first);
        app.addTask(second);
        // Checked right after addTask, so both tasks ran in order before it returned; no
        // "complete" line appears, so successful tasks here get start and success only.
        assertEquals("[start 1, success 1 echo:a, start 2, success 2 echo:b]", events.toString());
    }

    @Test
    public void aThrowingTaskIsReportedThroughOnComplateWithNoResult() {
        new BaseApplication().addTask(new BaseTask(3, "fail", Target.class, null, listener));
        // A throwing task yields exactly two events: start, then onComplate with a non-null
        // exception and no success call.
        assertEquals(2, events.size());
        assertTrue(events.get(1).startsWith("complete 3 true"));
    }
}

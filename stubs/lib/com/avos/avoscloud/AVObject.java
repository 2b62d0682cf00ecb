/*
 * Stand-in for LeanCloud's AVObject (com.avos.avoscloud, the LeanCloud cloud storage SDK, not
 * served by Maven Central). An object is a class name plus fields. Saving stores it in an
 * in-memory table of its class kept for the life of the process (the stand-in's "cloud"), where
 * AVQuery finds it again. increment() adds to a number field.
 */
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AVObject {

    private static final Map<String, List<AVObject>> tables = new HashMap<String, List<AVObject>>();

    private final String className;
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public AVObject(String className) {
        this.className = className;
    }

    public synchronized void put(String key, Object value) {
        fields.put(key, value);
    }

    public synchronized Object get(String key) {
        return fields.get(key);
    }

    /** Adds amount to the number stored under key (a missing field counts as 0). */
    public synchronized void increment(String key, Number amount) {
        Object current = fields.get(key);
        long base = current instanceof Number ? ((Number) current).longValue() : 0L;
        fields.put(key, base + amount.longValue());
    }

    /** Stores the object in its class table (once; later saves keep the same entry). */
    public void saveEventually() {
        saveInBackground();
    }

    public void saveInBackground() {
        synchronized (tables) {
            List<AVObject> table = tables.get(className);
            if (table == null) {
                table = new ArrayList<AVObject>();
                tables.put(className, table);
            }
            if (!table.contains(this)) {
                table.add(this);
            }
        }
    }

    static List<AVObject> snapshot(String className) {
        synchronized (tables) {
            List<AVObject> table = tables.get(className);
            return table == null ? new ArrayList<AVObject>() : new ArrayList<AVObject>(table);
        }
    }
}

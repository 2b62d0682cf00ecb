/*
 * Holds one app-wide EventController in a static field, plus the enum of events sent through it.
 * ensureInitialized must run before the field is used, because the field starts out null.
 */
package com.jalrarex.chufaba.common.controller;

public class MainContext {
    public static EventController mainEventController;

    public enum MainEvent {
        FOREIGN_DESTINATION_CHANGED,
        INTERNAL_DESTINATION_CHANGED,
        SEARCH_DESTINATION_CHANGED,
        RESULT_DESTINATION_CHANGED,
        LOCATION_ADD_CHANGED,
        PHOTO_SELECTION_CHANGED,
        FRIEND_LIST_CHANGED,
    }

    public static void ensureInitialized() {
        if (mainEventController == null) {
            mainEventController = new EventController("EventController(Main)");
        }
    }
}

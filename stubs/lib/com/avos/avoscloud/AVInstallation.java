/*
 * Stand-in for LeanCloud's AVInstallation (LeanCloud push SDK, not served by Maven Central): the
 * record of this app install for push. Push is not available here: the stand-in keeps the fields
 * the app puts and stores the record like any AVObject, and does nothing else.
 */
package com.avos.avoscloud;

public class AVInstallation extends AVObject {

    private static AVInstallation current;

    private AVInstallation() {
        super("_Installation");
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        if (current == null) {
            current = new AVInstallation();
        }
        return current;
    }
}

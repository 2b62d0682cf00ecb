/*
 * Stand-in for LeanCloud's FindCallback (LeanCloud SDK, not served by Maven Central): receives
 * the objects an AVQuery found, or the error.
 */
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> {

    public abstract void done(List<T> objects, AVException e);
}

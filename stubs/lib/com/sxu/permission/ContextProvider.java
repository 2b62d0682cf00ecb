/*
 * Part of the com.sxu.permission stand-in (see CheckPermission): an object whose checked methods
 * take no Context argument tells the permission check which context to use.
 */
package com.sxu.permission;

import android.content.Context;

public interface ContextProvider {

    Context getContext();
}

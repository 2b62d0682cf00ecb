/*
 * Holds one application-wide boolean flag, set to true when the class loads.
 */
package com.jalrarex.chufaba;

public final class AppFlags {
    public static final boolean enabled =
        Boolean.parseBoolean("true");
}

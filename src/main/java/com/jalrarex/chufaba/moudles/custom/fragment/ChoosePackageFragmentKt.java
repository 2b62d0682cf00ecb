/*
 * Only holds two private static string constants and has no methods.
 */
package com.jalrarex.chufaba.moudles.custom.fragment;

public final class ChoosePackageFragmentKt {
   private static final String ARG_PARAM_PACKAGE_INFO = "packageInfo";
   private static final String ARG_PARAM2 = "param2";
}

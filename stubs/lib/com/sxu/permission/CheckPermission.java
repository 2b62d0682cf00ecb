/*
 * Stand-in for the com.sxu.permission runtime-permission helper (an AspectJ based library that
 * Maven Central does not serve). A method marked with this annotation runs only when the app
 * holds every permission listed; CheckPermissionAspect does the check where the call is woven
 * through it. permissionDesc is shown when a permission is missing, settingDesc tells where to
 * turn it on.
 */
package com.sxu.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CheckPermission {

    String[] permissions();

    String permissionDesc() default "";

    String settingDesc() default "";
}

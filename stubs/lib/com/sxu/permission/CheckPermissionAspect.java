/*
 * Part of the com.sxu.permission stand-in (see CheckPermission): the around advice for methods
 * marked @CheckPermission. It finds a Context among the call's arguments (or from a
 * ContextProvider target), and runs the method when every listed permission is granted;
 * otherwise it shows the annotation's permissionDesc and settingDesc as a toast and skips the
 * call, as the library does when the user refuses.
 */
package com.sxu.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

public class CheckPermissionAspect {

    private static final CheckPermissionAspect instance = new CheckPermissionAspect();

    public static CheckPermissionAspect aspectOf() {
        return instance;
    }

    public Object aroundCheckPermission(ProceedingJoinPoint joinPoint) {
        CheckPermission check = null;
        if (joinPoint.getSignature() instanceof MethodSignature) {
            check = ((MethodSignature) joinPoint.getSignature()).getMethod().getAnnotation(CheckPermission.class);
        }
        Context context = findContext(joinPoint);
        if (check == null || context == null) {
            return proceed(joinPoint);
        }
        for (String permission : check.permissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                String text = check.permissionDesc();
                if (!TextUtils.isEmpty(check.settingDesc())) {
                    text = TextUtils.isEmpty(text) ? check.settingDesc() : text + "，" + check.settingDesc();
                }
                if (!TextUtils.isEmpty(text)) {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
                return null;
            }
        }
        return proceed(joinPoint);
    }

    private static Object proceed(ProceedingJoinPoint joinPoint) {
        try {
            return joinPoint.proceed();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    private static Context findContext(ProceedingJoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Context) {
                    return (Context) arg;
                }
            }
        }
        Object target = joinPoint.getTarget();
        if (target instanceof ContextProvider) {
            return ((ContextProvider) target).getContext();
        }
        return null;
    }
}

/*
 * Stand-in for ShareSDK's e-mail platform (cn.sharesdk.system.email.Email, not served by Maven
 * Central): sharing opens the system mail composer with the title as subject and the text as
 * body, and reports onComplete once it is open, or onError when no mail app is there.
 */
package cn.sharesdk.system.email;

import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.Platform;

public class Email extends Platform {

    public static final String NAME = "Email";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected String getClientPackage() {
        return null;
    }

    @Override
    public void share(Platform.ShareParams params) {
        Context context = context();
        if (context == null) {
            reportError(ACTION_SHARE, new Throwable(NAME + ": no mail app"));
            return;
        }
        Intent intent = buildSendIntent(params);
        intent.setType("message/rfc822");
        startAndReport(context, intent);
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}

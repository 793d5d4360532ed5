// Stand-in for the Facebook SDK (a sign-in and sharing service, whose app is absent here): shows
// an invitation by starting the intent that Facebook's app would answer.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.AppInviteContent;

public final class AppInviteDialog {
    public static final String ACTION_APP_INVITE = "com.facebook.platform.PLATFORM_ACTIVITY";

    private AppInviteDialog() {
    }

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Intent intent = new Intent(ACTION_APP_INVITE);
        intent.putExtra("app_link_url", content.getApplinkUrl());
        intent.putExtra("preview_image_url", content.getPreviewImageUrl());
        activity.startActivity(intent);
    }
}

// Stand-in for Firebase Cloud Messaging (the push service, absent here): the service that the
// push service hands each message and each new device token to. Here the caller that plays the
// push service calls these methods itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

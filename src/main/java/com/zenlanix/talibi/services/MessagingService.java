package com.zenlanix.talibi.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.models.Course;

/**
 * Receives the drivers' push messages, {action, data: {course}}, and hands each one to the
 * screens as a local broadcast with that action and the Course as extra "course". A new device
 * token is stored for the messages to come.
 */
public class MessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = "MessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String action = message.getData().get("action");
        String data = message.getData().get("data");
        if (action == null || data == null) {
            App.error(LOG_TAG, "Message without action or data: " + message.getData());
            return;
        }
        JsonObject content = new JsonParser().parse(data).getAsJsonObject();
        Intent intent = new Intent(action);
        intent.putExtra("course", Course.fromJson(content.get("course").getAsJsonObject()));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onNewToken(String token) {
        App.instance().setDeviceToken(token);
    }
}

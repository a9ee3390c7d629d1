/*
 * Replacement for the message store of Firebase's C++ SDK (com.google.firebase.messaging.cpp),
 * which is not served by any registry. It appends each message as one JSON line to
 * firebase-messages.json in the app's files directory, where the native game reads it.
 */
package com.google.firebase.messaging.cpp;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Appends each message as one JSON line, reopening the file in append mode on every call. Calls
 * through the shared instance are synchronized, so their lines do not interleave.
 */
public class MessageWriter {
    public static final String STORAGE_FILE = "firebase-messages.json";

    private static final MessageWriter instance = new MessageWriter();

    public static MessageWriter defaultInstance() {
        return instance;
    }

    public synchronized void writeMessage(Context context, RemoteMessage message, boolean notificationOpened, Uri linkUri)
            throws IOException, JSONException {
        JSONObject record = new JSONObject()
                .put("from", message.getFrom())
                .put("message_id", message.getMessageId())
                .put("data", new JSONObject(message.getData()))
                .put("notification_opened", notificationOpened)
                .put("link", linkUri == null ? null : linkUri.toString());
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), STORAGE_FILE), true)) {
            out.write((record + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}

// A stand-in for Firebase's C++ SDK class com.google.firebase.messaging.cpp.MessageWriter, because
// the Firebase C++ SDK's Java part is not served here. It keeps each message it is given where the
// app can read it: one JSON line per message (from, messageId, data, notificationOpened, link) is
// appended to firebase-messages.jsonl in the app's files directory, where the C++ side would read
// them.
package com.google.firebase.messaging.cpp;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class MessageWriter {

    private static final MessageWriter DEFAULT = new MessageWriter();
    private static final String FILE_NAME = "firebase-messages.jsonl";

    private MessageWriter() {
    }

    public static MessageWriter defaultInstance() {
        return DEFAULT;
    }

    public void writeMessage(Context context, RemoteMessage message, boolean notificationOpened, Uri linkUri)
            throws IOException, JSONException {
        JSONObject data = new JSONObject();
        Map<String, String> dataMap = message.getData();
        if (dataMap != null) {
            for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                data.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            }
        }
        JSONObject line = new JSONObject();
        line.put("from", message.getFrom() == null ? JSONObject.NULL : message.getFrom());
        line.put("messageId", message.getMessageId() == null ? JSONObject.NULL : message.getMessageId());
        line.put("data", data);
        line.put("notificationOpened", notificationOpened);
        line.put("link", linkUri == null ? JSONObject.NULL : linkUri.toString());

        File file = new File(context.getFilesDir(), FILE_NAME);
        synchronized (MessageWriter.class) {
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                writer.write(line.toString());
                writer.write('\n');
            }
        }
    }
}

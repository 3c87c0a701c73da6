/*
 * A Unity host activity that, when it receives a new intent with extras, builds a Firebase
 * RemoteMessage from them. If the message has both a sender and a message id, it is passed to the
 * Firebase C++ MessageWriter on a background thread, and failures are only logged.
 */
package com.lorlabex.ww2;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.MessageWriter;
import com.lorlabex.sdk.KGLifecycleUnityPlayerActivity;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;

public class UnityPlayerActivity extends KGLifecycleUnityPlayerActivity{

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}

		RemoteMessage message = new RemoteMessage(extras);
		// Intents that lack either field are not treated as push messages.
		if (message.getFrom() == null || message.getMessageId() == null) {
			return;
		}

		ThreadUtil.start(() -> {
			try {
				MessageWriter.defaultInstance()
						.writeMessage(getApplicationContext(), message, true, intent.getData());
			} catch (Exception e) {
				KGLog.e("[sdk-log]", "[UnityPlayerActivity|onNewIntent]==> write message failed", e);
			}
		});
	}

}

package com.telvinix.pushwoosh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import standin.push.PushService;

/**
 * Registers the game for push messages and hands a message that reaches the activity to the push
 * service.
 */
public class PushWooshWrapper {
	public static void start(Activity activity, Bundle savedInstanceState, String appId, String senderId) {
		PushService.register(activity, appId, senderId);
		checkMessage(activity.getIntent());
	}

	public static void checkMessage(Intent intent) {
		String message = intent == null ? null : intent.getStringExtra(PushService.EXTRA_MESSAGE);
		if (message != null) {
			PushService.onMessage(message);
		}
	}
}

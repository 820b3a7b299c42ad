package standin.push;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Push stand-in for Pushwoosh, which is not part of this project: it keeps the registration and
 * the messages handed to it; no push ever arrives from a server.
 */
public class PushService {
	/** The intent extra that carries a push message. */
	public static final String EXTRA_MESSAGE = "push_message";

	private static String sAppId;
	private static String sSenderId;
	private static final List<String> sMessages = new ArrayList<String>();

	public static void register(Context context, String appId, String senderId) {
		sAppId = appId;
		sSenderId = senderId;
	}

	public static void onMessage(String message) {
		sMessages.add(message);
	}

	public static String getAppId() {
		return sAppId;
	}

	public static String getSenderId() {
		return sSenderId;
	}

	public static List<String> getMessages() {
		return sMessages;
	}
}

/*
 * Unlike Twitter, the authorize step shows no login page and every grant names one fixed user. All
 * requests pass through the synchronized handle, so the token maps need no other lock.
 */
package standin.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Twitter API stand-in server: Twitter is not part of this project. On localhost it hands out
 * random request tokens, answers the authorize page by sending the browser back to the app's
 * callback with a verifier (as if the user allowed it), trades a matching verifier for an access
 * token, and keeps the text of every status update and photo posted. Signatures are not checked.
 */
public class TwitterServer {
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer mServer;
	private final Map<String, String> mCallbacks = new HashMap<String, String>();
	private final Map<String, String> mVerifiers = new HashMap<String, String>();
	private final List<String> mPosted = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean mFailUpdates;

	public TwitterServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** The base of the endpoints, to hand to twitter4j's configuration. */
	public String getBaseUrl() {
		return "http://localhost:" + mServer.getAddress().getPort() + "/";
	}

	/** What was posted, oldest first: the text, followed by " +photo" for a photo. */
	public List<String> getPosted() {
		return mPosted;
	}

	/** While true, status updates answer an error. */
	public void failUpdates(boolean fail) {
		mFailUpdates = fail;
	}

	public void stop() {
		mServer.stop(0);
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	private static Map<String, String> oauthParams(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null) {
			Matcher matcher = OAUTH_PARAM.matcher(header);
			while (matcher.find()) {
				params.put(matcher.group(1), decode(matcher.group(2)));
			}
		}
		return params;
	}

	private static Map<String, String> query(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
				}
			}
		}
		return params;
	}

	/** The "status" part of a multipart body. */
	private static String multipartStatus(String body) {
		Matcher matcher = Pattern.compile("name=\"status\"\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL).matcher(body);
		return matcher.find() ? matcher.group(1) : null;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> oauth = oauthParams(exchange);
		if (!body.startsWith("--")) {
			oauth.putAll(query(body));
		}
		if (path.equals("/oauth/request_token")) {
			String token = random();
			mCallbacks.put(token, oauth.get("oauth_callback"));
			mVerifiers.put(token, random());
			answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + random() + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize")) {
			String token = query(exchange.getRequestURI().getRawQuery()).get("oauth_token");
			if (!mCallbacks.containsKey(token)) {
				answer(exchange, 401, "Unknown request token");
				return;
			}
			exchange.getResponseHeaders().set("Location",
					mCallbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + mVerifiers.get(token));
			answer(exchange, 302, "");
		} else if (path.equals("/oauth/access_token")) {
			String token = oauth.get("oauth_token");
			if (token == null || !mVerifiers.containsKey(token) || !mVerifiers.get(token).equals(oauth.get("oauth_verifier"))) {
				answer(exchange, 401, "Invalid verifier");
				return;
			}
			mVerifiers.remove(token);
			// The access token and secret are fresh random strings that are never checked again:
			// an update needs only some oauth_token to be present.
			answer(exchange, 200, "oauth_token=" + random() + "&oauth_token_secret=" + random() + "&user_id=1&screen_name=player");
		} else if (path.endsWith("/statuses/update.json") || path.endsWith("/statuses/update_with_media.json")) {
			if (mFailUpdates || !oauth.containsKey("oauth_token")) {
				answer(exchange, 403, "{\"errors\":[{\"code\":187,\"message\":\"Refused\"}]}");
				return;
			}
			boolean photo = path.endsWith("update_with_media.json");
			String status = photo ? multipartStatus(body) : query(body).get("status");
			if (status == null) {
				answer(exchange, 400, "{\"errors\":[{\"code\":170,\"message\":\"Missing status\"}]}");
				return;
			}
			if (photo) {
				status = new String(status.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
			mPosted.add(photo && body.contains("filename=") ? status + " +photo" : status);
			// The id is the count of posts so far (1, 2, …), not a Twitter status id, and the
			// reply carries only id and text.
			answer(exchange, 200, "{\"id\":" + mPosted.size() + ",\"text\":\"" + status.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
		} else {
			answer(exchange, 404, "Not found");
		}
	}

	private static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}

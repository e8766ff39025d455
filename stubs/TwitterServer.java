/*
 * Plain stand-in for the Twitter API as twitter4j 3.0.6 calls it for atled's tweet view (Twitter is a
 * sign-in service that can't be had here): OAuth 1.0a request token, the authorize page (it signs the
 * one stand-in account in at once and redirects to the callback with oauth_verifier), access token,
 * account/verify_credentials, users/show, statuses/update and statuses/update_with_media, and the
 * profile image. It issues tokens, answers only calls that carry an access token it issued, and keeps
 * what is posted. src/main/resources/twitter4j.properties points twitter4j at it.
 * Run it by hand with: javac -d target/stubs stubs/*.java && java -cp target/stubs stubs.TwitterServer [port]
 * (default 18081)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TwitterServer {
	public static final int Port = 18081;
	private static final String ScreenName = "atled_player";
	private static final String UserName = "atled プレイヤー";

	/** A posted status: its text and the picture sent with it (null for none). */
	public static class Posted {
		public final String text;
		public final byte[] media;

		Posted(String text, byte[] media) {
			this.text = text;
			this.media = media;
		}
	}

	public static final List<Posted> posted = Collections.synchronizedList(new ArrayList<Posted>());
	private static final Map<String, String> callbacks = new HashMap<>();
	private static final Map<String, String> verifiers = new HashMap<>();
	private static final List<String> accessTokens = Collections.synchronizedList(new ArrayList<String>());
	private static int port;

	/** Starts the stand-in on 127.0.0.1; a port already served (by an earlier start) is left as it is. */
	public static void start(int port) throws IOException {
		if (DataServer.serve(port, TwitterServer::handle)) {
			TwitterServer.port = port;
		}
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : Port);
		System.out.println("TwitterServer on 127.0.0.1:" + port);
	}

	private static synchronized void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> oauth = oauthParameters(exchange.getRequestHeaders().getFirst("Authorization"));
		if (path.startsWith("/oauth/")) {
			// twitter4j sends oauth_callback and oauth_verifier in the form body
			oauth.putAll(query(new String(DataServer.readAll(exchange), "UTF-8")));
		}
		// Any consumer key gets a request token here, unlike Twitter, which refuses a key it does
		// not know.
		if (path.equals("/oauth/request_token")) {
			String token = UUID.randomUUID().toString();
			callbacks.put(token, oauth.get("oauth_callback"));
			reply(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize")) {
			String token = query(exchange.getRequestURI().getRawQuery()).get("oauth_token");
			String verifier = UUID.randomUUID().toString();
			verifiers.put(token, verifier);
			exchange.getResponseHeaders().add("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			exchange.sendResponseHeaders(302, -1);
		} else if (path.equals("/oauth/access_token")) {
			String verifier = verifiers.remove(oauth.get("oauth_token"));
			if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
				reply(exchange, 401, "text/plain", "Invalid request token.");
				return;
			}
			String token = UUID.randomUUID().toString();
			accessTokens.add(token);
			reply(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
					+ "&user_id=1&screen_name=" + ScreenName);
		} else if (path.equals("/profile.png")) {
			exchange.getResponseHeaders().add("Content-Type", "image/png");
			byte[] png = java.util.Base64.getDecoder().decode(
					"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
		} else if (!accessTokens.contains(oauth.get("oauth_token"))) {
			reply(exchange, 401, "application/json", "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
		} else if (path.endsWith("/account/verify_credentials.json") || path.endsWith("/users/show.json")) {
			reply(exchange, 200, "application/json", user());
		} else if (path.endsWith("/statuses/update.json") || path.endsWith("/statuses/update_with_media.json")) {
			Posted status = post(exchange);
			posted.add(status);
			// created_at is a fixed time here, unlike Twitter, which gives the time the status was
			// posted.
			reply(exchange, 200, "application/json", "{\"id\":" + posted.size() + ",\"text\":" + quote(status.text)
					+ ",\"created_at\":\"Wed Aug 01 00:00:00 +0000 2012\",\"user\":" + user() + "}");
		} else {
			reply(exchange, 404, "application/json", "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}");
		}
	}

	private static String user() {
		return "{\"id\":1,\"name\":" + quote(UserName) + ",\"screen_name\":\"" + ScreenName
				+ "\",\"profile_image_url\":\"http://127.0.0.1:" + port + "/profile.png\",\"created_at\":\"Wed Aug 01 00:00:00 +0000 2012\"}";
	}

	private static String quote(String text) {
		StringBuilder s = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return s.append('"').toString();
	}

	/** The OAuth parameters of an Authorization header: OAuth key="value", ... */
	private static Map<String, String> oauthParameters(String header) throws Exception {
		Map<String, String> map = new HashMap<>();
		if (header != null && header.startsWith("OAuth ")) {
			for (String pair : header.substring(6).split(",")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2) {
					map.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static Map<String, String> query(String text) throws Exception {
		Map<String, String> map = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return map;
	}

	/** The status of a form post, or of a multipart post with its media. */
	private static Posted post(HttpExchange exchange) throws Exception {
		byte[] body = DataServer.readAll(exchange);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/form-data")) {
			return new Posted(query(new String(body, "UTF-8")).get("status"), null);
		}
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes("US-ASCII");
		String text = null;
		byte[] media = null;
		for (int start = indexOf(body, boundary, 0); start >= 0;) {
			int next = indexOf(body, boundary, start + boundary.length);
			if (next < 0) {
				break;
			}
			int head = indexOf(body, "\r\n\r\n".getBytes("US-ASCII"), start);
			String headers = new String(body, start, head - start, "UTF-8");
			byte[] content = Arrays.copyOfRange(body, head + 4, next - 2);
			if (headers.contains("name=\"status\"")) {
				text = new String(content, "UTF-8");
			} else if (headers.contains("name=\"media")) {
				media = content;
			}
			start = next;
		}
		return new Posted(text, media);
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = from; i <= data.length - part.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
				return i;
			}
		}
		return -1;
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

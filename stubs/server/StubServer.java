/*
 * Stand-in for the app's PHP server, which can't be had: register.php,
 * upload.php, jsonfile.php, uploads/FILE and send.php, kept in memory, on the
 * JDK's HttpServer at 127.0.0.1 on a free port. It also stands in for Google's
 * push service: send.php queues a message for the recipient's registration id
 * until takePushes(regid) delivers it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer implements HttpHandler {
	private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
	private final String adminName, password;
	private final HttpServer http;
	private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final Map<String, List<String>> pushes = new HashMap<String, List<String>>();

	public StubServer(String adminName, String password) throws IOException {
		this.adminName = adminName;
		this.password = password;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/gcm/", this);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/gcm/";
	}

	public void stop() {
		http.stop(0);
	}

	/** The push service's part: the messages waiting for a device, taken off its queue. */
	public synchronized List<String> takePushes(String regid) {
		List<String> waiting = pushes.remove(regid);
		return waiting == null ? new ArrayList<String>() : waiting;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String page = exchange.getRequestURI().getPath().substring("/gcm/".length());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String answer = "success";
		int status = 200;
		if (page.equals("register.php")) {
			Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
			Map<String, String> user = users.get(form.get("regid"));
			if (user == null)
				user = new LinkedHashMap<String, String>();
			user.put("gcm_id", form.get("regid"));
			user.put("imei", form.get("imei"));
			user.put("name", form.get("name"));
			user.put("email_id", form.get("email"));
			user.put("mob", form.get("mob"));
			if (!user.containsKey("image"))
				user.put("image", "");
			users.put(form.get("regid"), user);
		} else if (page.equals("upload.php")) {
			Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
			String file = new String(parts.get("img.filename"), StandardCharsets.UTF_8);
			uploads.put(file, parts.get("img"));
			Map<String, String> user = users.get(new String(parts.get("id"), StandardCharsets.UTF_8));
			if (user != null)
				user.put("image", file);
		} else if (page.equals("jsonfile.php")) {
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			if (adminName.equals(query.get("name")) && password.equals(query.get("pass"))) {
				JSONArray array = new JSONArray();
				for (Map<String, String> user : users.values())
					array.put(new JSONObject(user));
				answer = array.toString();
			} else {
				answer = "access denied";
				status = 403;
			}
		} else if (page.equals("send.php")) {
			Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
			if (!pushes.containsKey(form.get("regid")))
				pushes.put(form.get("regid"), new ArrayList<String>());
			pushes.get(form.get("regid")).add(form.get("message"));
		} else if (page.startsWith("uploads/") && uploads.containsKey(page.substring(8))) {
			send(exchange, 200, uploads.get(page.substring(8)));
			return;
		} else {
			answer = "not found";
			status = 404;
		}
		send(exchange, status, answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] answer) throws IOException {
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		if (encoded != null)
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), value);
			}
		return fields;
	}

	/** multipart/form-data: each part's bytes under its name, and a file's name under NAME.filename. */
	private static Map<String, byte[]> multipart(String contentType, byte[] body) {
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(part);
			if (headEnd < 0 || !name.find() || name.start() > headEnd)
				continue;
			String content = part.substring(headEnd + 4, part.length() - 2);
			parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			if (name.group(2) != null)
				parts.put(name.group(1) + ".filename", name.group(2).getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}
}

/*
 * Stand-in for ENS, the app's own server for push tokens and purchase logs, which is not here.
 * It keeps the latest token for each udid and app id, appends each purchase log, prints what it
 * stored and answers with it. Start: java stubs/EnsServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnsServer {
	static final Map<String, List<String>> FIELDS = Map.of(
			"/registerToken", List.of("udid", "mdn", "appId", "version", "token"),
			"/purchaseLog", List.of("udid", "mdn", "appId", "version", "pcode"));
	static final Map<String, String> tokens = new HashMap<>();
	static final List<Map<String, String>> purchaseLogs = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", EnsServer::handle);
		server.start();
		System.out.println("ENS listening on " + args[0]);
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		int status = 200;
		String answer;
		List<String> names = FIELDS.get(path);
		String missing = names == null ? null : names.stream().filter(n -> form.getOrDefault(n, "").isEmpty()).findFirst().orElse(null);
		if (names == null) {
			status = 404;
			answer = "no such path: " + path;
		} else if (missing != null) {
			status = 400;
			answer = "missing field: " + missing;
		} else if (path.equals("/registerToken")) {
			tokens.put(form.get("udid") + "/" + form.get("appId"), form.get("token"));
			answer = "token " + form.get("udid") + "/" + form.get("appId") + " = " + form.get("token");
		} else {
			purchaseLogs.add(form);
			answer = "purchase log " + purchaseLogs.size() + ": " + form;
		}
		System.out.println(path + " " + status + " " + answer);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}

package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Stand-in for the app's content server, which can't be had here. It listens on 127.0.0.1:8089,
 * the address in the app's strings.xml, and computes its answers from stubs/server/data.txt:
 * <ul>
 * <li>/list?t=&h= the pictures of category t whose filter value is h (h = 0: all of category t);
 * <li>/apps the recommended apps, each with its downcount as now counted;
 * <li>/count?id= adds one to that app's downcount;
 * <li>/ver the latest version number of the app;
 * <li>/files/NAME the pictures and apks that those answers name, from stubs/server/files/.
 * </ul>
 * Start it from the project's folder before the app: {@code java stubs/server/contentserver/ContentServer.java}
 */
public class ContentServer {
	static final String BASE = "http://127.0.0.1:8089/";
	static final Path DIR = Path.of("stubs", "server");

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("content server stand-in on " + BASE);
	}

	public static HttpServer start() throws IOException {
		List<String[]> pics = new ArrayList<>();
		Map<String, String[]> apps = new LinkedHashMap<>();
		String[] ver = { "" };
		for (String line : Files.readAllLines(DIR.resolve("data.txt"))) {
			String[] f = line.split("\t");
			if (f[0].equals("ver")) ver[0] = f[1];
			if (f[0].equals("pic")) pics.add(f);
			if (f[0].equals("app")) apps.put(f[1], f);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/list", ex -> {
			Map<String, String> q = query(ex);
			StringJoiner info = new StringJoiner(",", "{\"info\":[", "]}");
			for (String[] p : pics) {
				if (p[1].equals(q.get("t")) && (p[2].equals(q.get("h")) || "0".equals(q.get("h")))) {
					info.add(object("litpic", BASE + "files/" + p[3], "shorttitle", p[4]));
				}
			}
			send(ex, 200, info.toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/apps", ex -> {
			StringJoiner info = new StringJoiner(",", "{\"info\":[", "]}");
			synchronized (apps) {
				for (String[] a : apps.values()) {
					info.add(object("id", a[1], "name", a[2], "title", a[3], "version", a[4], "version2", a[5],
							"downcount", a[6], "logo", BASE + "files/" + a[7], "description", a[8],
							"url", BASE + "files/" + a[2] + ".apk"));
				}
			}
			send(ex, 200, info.toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/count", ex -> {
			synchronized (apps) {
				String[] a = apps.get(query(ex).get("id"));
				if (a == null) {
					send(ex, 404, new byte[0]);
					return;
				}
				a[6] = String.valueOf(Integer.parseInt(a[6]) + 1);
				send(ex, 200, a[6].getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/ver", ex -> send(ex, 200, ver[0].getBytes(StandardCharsets.UTF_8)));
		server.createContext("/files/", ex -> {
			String name = ex.getRequestURI().getPath().substring("/files/".length());
			Path file = DIR.resolve("files").resolve(name);
			if (name.contains("/") || name.startsWith(".") || !Files.isRegularFile(file)) {
				send(ex, 404, new byte[0]);
			} else {
				send(ex, 200, Files.readAllBytes(file));
			}
		});
		server.start();
		return server;
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new LinkedHashMap<>();
		String raw = ex.getRequestURI().getQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		return q;
	}

	/** A JSON object of the given names and text values, in turn. */
	static String object(String... namesAndValues) {
		StringJoiner o = new StringJoiner(",", "{", "}");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			o.add(quote(namesAndValues[i]) + ":" + quote(namesAndValues[i + 1]));
		}
		return o.toString();
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	/** Sends the body with its length, which becomes the Content-Length header. */
	static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}

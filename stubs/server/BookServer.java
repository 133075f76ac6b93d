/*
 * Stand-in: a small local replacement for the book, SDK-service and update servers that the app
 * calls and that can't be had here. It answers every request the code sends from the catalogue in
 * stubs/server/data/. Sign-in and billing are plain stand-ins (see Billing). It listens only on the
 * address in system property stubserver.host (default 127.0.0.1), ports 80 and 8269, and also
 * answers absolute-form (proxy) requests, so http.proxyHost can point at it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPOutputStream;

public class BookServer {
	/** Tells this copy of the class from copies in other class loaders. */
	private static final String COPY = java.util.UUID.randomUUID().toString();

	/**
	 * Starts the server in this JVM; calling it again does nothing. Robolectric loads this class
	 * once per sandbox, each copy with its own catalogue and sign-in/billing state: a copy from
	 * another sandbox takes the ports over (the copy serving them so far lets go), so the tests
	 * that run always talk to the state they see.
	 */
	public static synchronized void start() {
		String me = COPY, owner = "stubserver.owner";
		synchronized (System.getProperties()) {
			if (me.equals(System.getProperty(owner))) return;
			System.setProperty(owner, me);
		}
		String host = System.getProperty("stubserver.host", "127.0.0.1");
		List<HttpServer> servers = new ArrayList<HttpServer>();
		try {
			for (int port : new int[] { 80, 8269 }) {
				HttpServer s = null;
				for (int tries = 0; s == null; tries++) {
					try {
						s = HttpServer.create(new InetSocketAddress(host, port), 0);
					} catch (BindException e) {
						if (tries > 300) throw e;
						Thread.sleep(10); // the previous copy is letting go
					}
				}
				servers.add(s);
				s.createContext("/", new HttpHandler() {
					@Override
					public void handle(HttpExchange ex) throws IOException {
						BookServer.handle(ex);
					}
				});
				s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "BookServer");
						t.setDaemon(true);
						return t;
					}
				}));
				s.start();
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("BookServer can't listen on " + host, e);
		}
		Thread watch = new Thread("BookServer-owner") {
			@Override
			public void run() {
				while (me.equals(System.getProperty(owner))) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
				for (HttpServer s : servers) {
					s.stop(0);
				}
			}
		};
		watch.setDaemon(true);
		watch.start();
	}

	/** Stops serving (a test's "server down") until start() is called again. */
	public static synchronized void stop() {
		synchronized (System.getProperties()) {
			System.clearProperty("stubserver.owner");
		}
		String host = System.getProperty("stubserver.host", "127.0.0.1");
		for (int tries = 0; tries < 300; tries++) {
			try (java.net.Socket probe = new java.net.Socket(host, 80)) {
				Thread.sleep(10); // the owner's watch lets go of the ports within a moment
			} catch (IOException | InterruptedException e) {
				return;
			}
		}
	}

	/** Runs the server alone until the process is stopped. */
	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	/** One request: path, query and form parameters, cookies. */
	static class Req {
		String method, path;
		Map<String, String> q = new HashMap<String, String>();
		Map<String, String> cookies = new HashMap<String, String>();
		byte[] body;

		String p(String k) {
			String v = q.get(k);
			return v == null ? "" : v;
		}

		int num(String k, int def) {
			try {
				return Integer.parseInt(p(k).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	/** One answer. */
	static class Res {
		int status = 200;
		String type = "text/plain; charset=UTF-8";
		byte[] body = new byte[0];
		Map<String, String> headers = new HashMap<String, String>();

		static Res text(String s) {
			Res r = new Res();
			r.body = s.getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Res json(String s) {
			Res r = text(s);
			r.type = "application/json; charset=UTF-8";
			return r;
		}

		static Res bytes(byte[] b, String type) {
			Res r = new Res();
			r.body = b;
			r.type = type;
			return r;
		}

		static Res notFound() {
			Res r = text("not found");
			r.status = 404;
			return r;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			Req req = new Req();
			URI uri = ex.getRequestURI();
			req.method = ex.getRequestMethod();
			// a path starting "//" reads as an authority in origin form: keep the raw text
			String raw = uri.getScheme() != null ? uri.getRawPath() : uri.toString().replaceFirst("\\?.*", "");
			req.path = raw == null || raw.isEmpty() ? "/" : raw;
			parse(uri.getRawQuery(), req.q);
			try (InputStream in = ex.getRequestBody()) {
				req.body = in.readAllBytes();
			}
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parse(new String(req.body, StandardCharsets.ISO_8859_1), req.q);
			for (String h : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
				for (String c : h.split(";")) {
					int i = c.indexOf('=');
					if (i > 0) req.cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
				}
			}
			Res res = Routes.answer(req);
			if (res == null) res = Res.notFound();
			ex.getResponseHeaders().set("Content-Type", res.type);
			for (Map.Entry<String, String> h : res.headers.entrySet()) {
				ex.getResponseHeaders().add(h.getKey(), h.getValue());
			}
			String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
			if (accept != null && accept.contains("gzip") && res.body.length > 0 && (res.type.startsWith("text/") || res.type.startsWith("application/json"))) {
				ByteArrayOutputStream z = new ByteArrayOutputStream();
				try (GZIPOutputStream out = new GZIPOutputStream(z)) {
					out.write(res.body);
				}
				res.body = z.toByteArray();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
			if (res.body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(res.body);
				}
			}
		} catch (RuntimeException e) {
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** Splits a=b&c=d (UTF-8, URL-encoded) into the map. */
	static void parse(String s, Map<String, String> into) {
		if (s == null) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			into.put(dec(k), dec(v));
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}

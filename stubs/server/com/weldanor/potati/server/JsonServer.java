/*
 * Stand-in for the app's own JSON server, which can't be had: an HTTP server (com.sun.net.httpserver)
 * on localhost that answers POST /gateway/json/<package>/<method> (see Gateway) and serves the
 * plain pages /admin/, /portal/, /cgu/, /html/<x>, the PNG /thumbnail/?size=WxH&url=... and the
 * saved files /files/<name>. Run main() (port: system property potati.server.port, default 8089),
 * or, in tests, JsonServer.ensureStarted() once per JVM and its state().
 */
package com.weldanor.potati.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.weldanor.potati.server.State.StoredFile;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class JsonServer {

    public static final String PORT_PROPERTY = "potati.server.port";
    public static final int DEFAULT_PORT = 8089;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static JsonServer shared;

    private HttpServer http;
    private ExecutorService pool;
    private State state;
    private Gateway gateway;
    private Pages pages;
    private final CountDownLatch stopped = new CountDownLatch(1);
    /** The gateway methods called so far, in order; printed as they come when potati.server.log is set. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** The server of this JVM, started on the first call (port: potati.server.port, default 8089). */
    public static synchronized JsonServer ensureStarted() {
        if (shared == null) {
            JsonServer server = new JsonServer();
            try {
                server.start(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            shared = server;
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        JsonServer server = new JsonServer();
        server.start(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
        System.out.println("JSON server listening on " + server.baseUrl());
        server.stopped.await();
    }

    /** Listens on localhost:port (0 picks a free port). */
    public synchronized void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        state = new State("http://localhost:" + http.getAddress().getPort());
        gateway = new Gateway(state);
        pages = new Pages(state);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "json-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        http.start();
    }

    public void stop() {
        synchronized (this) {
            http.stop(0);
            pool.shutdownNow();
            stopped.countDown();
        }
        synchronized (JsonServer.class) {
            if (shared == this) {
                shared = null;
            }
        }
    }

    public State state() {
        return state;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. http://localhost:8089 */
    public String baseUrl() {
        return state.baseUrl;
    }

    private void route(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        if (path.startsWith("/gateway/json/") && path.split("/").length == 5) {
            if (!"POST".equals(x.getRequestMethod())) {
                send(x, 405, "text/plain; charset=UTF-8", "POST only".getBytes(UTF8));
                return;
            }
            String[] parts = path.split("/");
            Map<String, String> body = form(new String(Gateway.read(x.getRequestBody()), UTF8));
            String reply = gateway.call(parts[3], parts[4], body.get("amfphp_params"), body.get("PHPSESSID"));
            calls.add(parts[4]);
            if (Boolean.getBoolean("potati.server.log")) {
                System.out.println("server: " + parts[4] + " -> " + (reply.length() > 120 ? reply.substring(0, 120) + "..." : reply));
            }
            send(x, 200, "application/json; charset=UTF-8", reply.getBytes(UTF8));
        } else if (path.equals("/admin/")) {
            send(x, 200, "text/html; charset=UTF-8", pages.admin(q).getBytes(UTF8));
        } else if (path.equals("/portal/")) {
            send(x, 200, "text/html; charset=UTF-8", pages.portal(q).getBytes(UTF8));
        } else if (path.equals("/cgu/")) {
            send(x, 200, "text/html; charset=UTF-8", pages.cgu().getBytes(UTF8));
        } else if (path.startsWith("/html/")) {
            send(x, 200, "text/html; charset=UTF-8", pages.html(path.substring(6)).getBytes(UTF8));
        } else if (path.equals("/thumbnail/")) {
            send(x, 200, "image/png", pages.thumbnail(q.get("size"), q.get("url")));
        } else if (path.startsWith("/files/") && file(path.substring(7)) != null) {
            StoredFile f = file(path.substring(7));
            send(x, 200, f.contentType, f.data);
        } else {
            send(x, 404, "text/html; charset=UTF-8", Pages.page("Not found", "<p>Nothing here.</p>").getBytes(UTF8));
        }
    }

    private StoredFile file(String name) {
        synchronized (state) {
            return state.files.get(name);
        }
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Decodes a form-urlencoded body or query string. */
    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }
}

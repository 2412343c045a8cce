package com.fentator.webmonitor_amz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The pages and the resource server for the tests, served on 127.0.0.1. The https URLs that the
 * code names are routed here inside this JVM; a path with no page set answers 404, except the
 * reachability file, which answers at once.
 */
public class LocalServer {
    public static final String REACHABILITY_PATH = "/example-user/app-resources/master/versions/test.json";
    /**
     * Created once per JVM; later calls to port() reuse it.
     */
    private static HttpServer server;
    /**
     * Read on the server's threads while tests write to it, hence the concurrent map.
     */
    private static final Map<String, String> pages = new ConcurrentHashMap<String, String>();

    public static synchronized int port() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    // Looked up by path only, so a query string does not change the page.
                    String body = pages.get(exchange.getRequestURI().getPath());
                    byte[] data = body == null ? new byte[0] : body.getBytes("UTF-8");
                    // -1 tells the server there is no body; for 200 the exact byte length is sent.
                    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : data.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(data);
                    out.close();
                }
            });
            server.start();
            final int port = server.getAddress().getPort();
            // This factory can be set only once per JVM, and this code runs only when the server
            // is first created.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (!"https".equals(protocol)) {
                        // null leaves other protocols, such as http, to the default handlers.
                        return null;
                    }
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            // The host of the https URL is dropped and its path and query are
                            // kept, so any host lands here.
                            return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                        }
                    };
                }
            });
        }
        return server.getAddress().getPort();
    }

    /** Clears every page but the reachability file. */
    public static void reset() {
        // Makes sure the server and its handler exist before the pages are set.
        port();
        pages.clear();
        pages.put(REACHABILITY_PATH, "{}");
    }

    public static void page(String path, String body) {
        pages.put(path, body);
    }

    public static void remove(String path) {
        pages.remove(path);
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }
}

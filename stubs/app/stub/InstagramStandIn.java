// Stand-in for the HTTPS servers the app reaches (i. and www.instagram.com, functions.example,
// attendees.example): one JDK HttpsServer on 127.0.0.1:443 answers them all by the Host header.
package app.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start with start() (tests) or main() (by hand), from the project directory: it reads DATA and
 * KEYSTORE there.
 */
public final class InstagramStandIn {
    private static final int PORT = 443;
    private static final String DATA = "stubs/instagram-data.json";
    /** Made by stubs/make-keystore.sh. */
    private static final String KEYSTORE = "target/stub-keystore.p12";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private static HttpsServer server;
    private static ExecutorService executor;
    /** Logs every request (set by main()). */
    private static volatile boolean verbose;
    private static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    private InstagramStandIn() {
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        start();
        System.out.println("[stand-in] listening on 127.0.0.1:" + PORT + " for i.instagram.com, www.instagram.com,"
                + " functions.example, attendees.example (Ctrl-C stops)");
        Thread.currentThread().join();
    }

    /**
     * Starts the server once (later calls do nothing). When the port is already held by another
     * stand-in (another test sandbox or process), that one is used and this returns normally.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        StandInState state = StandInState.load(new File(DATA));
        SSLContext ssl = sslContext();
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        } catch (BindException e) {
            System.out.println("[stand-in] port " + PORT + " is taken; using the stand-in already there");
            return;
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        final PrivateApi api = new PrivateApi(state, messages);
        final WebSite web = new WebSite(state);
        final PartnerServers partners = new PartnerServers(state);
        s.createContext("/", exchange -> {
            try {
                String host = host(exchange);
                if (host.equals("i.instagram.com")) {
                    api.handle(exchange);
                } else if (host.equals("www.instagram.com")) {
                    web.handle(exchange);
                } else if (host.equals("functions.example")) {
                    partners.functions(exchange);
                } else if (host.equals("attendees.example")) {
                    partners.attendees(exchange);
                } else {
                    send(exchange, 404, "text/plain", ("no stand-in for host " + host).getBytes(StandardCharsets.UTF_8));
                }
            } catch (Throwable t) {
                t.printStackTrace();
                try {
                    send(exchange, 500, "application/json",
                            ("{\"status\":\"fail\",\"message\":\"stand-in error: " + t.getClass().getSimpleName() + "\"}")
                                    .getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            } finally {
                exchange.close();
            }
        });
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** Texts the stand-in "sent" (SMS and e-mail codes), oldest first. */
    public static List<String> sentMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    static void log(String line) {
        if (verbose) {
            System.out.println("[stand-in] " + line);
        }
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw new IOException("stand-in keystore " + KEYSTORE + " not readable (made by stubs/make-keystore.sh)", e);
        } catch (Exception e) {
            throw new IOException("stand-in TLS set-up failed", e);
        }
    }

    static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "";
        }
        int colon = host.indexOf(':');
        return (colon >= 0 ? host.substring(0, colon) : host).toLowerCase();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        log(exchange.getRequestMethod() + " " + host(exchange) + exchange.getRequestURI() + " -> " + status);
    }
}

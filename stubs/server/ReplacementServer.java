// Stands in for the app's own servers, which can't be had: the account, contacts, messages, events,
// groups, sessions, storage/previews and picture hosts the code names. One small server answers for
// all of them (HTTPS on port 443, HTTP on port 80, of the address the hosts file gives its names, 127.0.0.1 by default), does the work of every endpoint the
// code calls and keeps its data in memory for the run. The code's host names reach it through a
// hosts file (-Djdk.net.hosts.file) and its certificate is trusted through -Djavax.net.ssl.trustStore;
// build/server-cert.sh makes both under target/server/.
// It also stands in for the outside web services the app calls (see WebSites).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * start() and stop() for tests and the start; main() runs it alone. Settings (system properties):
 * server.keystore (default target/server/keystore.p12), server.keystorePassword (changeit),
 * server.httpsPort (443), server.httpPort (80), server.log (false; true prints each request).
 */
public final class ReplacementServer {

    private static final Backend backend = new Backend();

    private static HttpsServer https;
    private static HttpServer http;
    private static ExecutorService pool;
    static boolean log = Boolean.getBoolean("server.log");

    private ReplacementServer() {
    }

    /**
     * Starts the server unless it runs already. Returns false, without starting, when the ports are
     * taken (by a server started elsewhere, e.g. from another class loader of this JVM).
     */
    public static synchronized boolean start() throws IOException {
        if (https != null)
            return true;
        InetAddress loopback = address();
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "replacement-server");
            thread.setDaemon(true);
            return thread;
        });
        HttpsServer secure;
        HttpServer plain;
        try {
            secure = HttpsServer.create(new InetSocketAddress(loopback, Integer.getInteger("server.httpsPort", 443)), 50);
            try {
                plain = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("server.httpPort", 80)), 50);
            } catch (IOException e) {
                secure.stop(0);
                throw e;
            }
        } catch (BindException e) {
            executor.shutdown();
            return false;
        }
        secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {secure, plain}) {
            server.createContext("/", ReplacementServer::handle);
            server.setExecutor(executor);
            server.start();
        }
        https = secure;
        http = plain;
        pool = executor;
        return true;
    }

    /** The address the hosts file gives the server's names; 127.0.0.1 when they don't resolve. */
    private static InetAddress address() throws IOException {
        try {
            return InetAddress.getByName("account-api.example");
        } catch (java.net.UnknownHostException e) {
            return InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
        }
    }

    public static synchronized void stop() {
        if (https == null)
            return;
        https.stop(0);
        http.stop(0);
        pool.shutdownNow();
        https = null;
        http = null;
        pool = null;
    }

    public static synchronized boolean isRunning() {
        return https != null;
    }

    /** Forgets every account, message, group and upload. */
    public static void reset() {
        backend.reset();
    }

    /** The SMS texts the server has sent to this phone number (e.g. "Invi code: 1234"), oldest first. */
    public static List<String> heldSms(String phoneNumber) {
        return backend.heldSms(phoneNumber);
    }

    public static void main(String[] args) throws Exception {
        log = true;
        if (!start()) {
            System.err.println("[server] ports " + Integer.getInteger("server.httpsPort", 443) + "/"
                    + Integer.getInteger("server.httpPort", 80) + " are taken");
            System.exit(1);
        }
        String host = https.getAddress().getAddress().getHostAddress();
        System.out.println("[server] listening on https://" + host + ":" + https.getAddress().getPort()
                + " and http://" + host + ":" + http.getAddress().getPort() + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("server.keystore", "target/server/keystore.p12");
        char[] password = System.getProperty("server.keystorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw new IOException("cannot read the server keystore " + path + " (run build/server-cert.sh)", e);
        } catch (Exception e) {
            throw new IOException("cannot use the server keystore " + path, e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Call.Reply reply;
        Call call = null;
        try (InputStream in = exchange.getRequestBody()) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            call = new Call(exchange.getRequestMethod(), host, exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders(), in.readAllBytes());
            reply = WebSites.serves(call.host) ? WebSites.serve(call) : backend.serve(call);
        } catch (Call.Fail fail) {
            reply = Call.Reply.error(fail.status);
            if (log)
                System.out.println("[server]   " + fail.status + " " + fail.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Call.Reply.error(500);
        }
        if (log)
            System.out.println("[server] " + exchange.getRequestMethod() + " " + (call == null ? "?" : call.host)
                    + exchange.getRequestURI() + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        boolean noBody = reply.body.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }
}

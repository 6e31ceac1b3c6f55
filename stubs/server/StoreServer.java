package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the store's server (its HTTP API under "api/"), which can't be had here: plain Java
 * on the JDK's HTTP server, answering from its own data (StoreApi), seeded from
 * stubs/server/store.json and kept while it runs. It listens on loopback only: http on the given
 * port (the storeInfo data.url that the app joins its paths to), and https on port 443 for the
 * fixed .example hosts that stubs/hosts maps to this machine, with the certificate in
 * stubs/server/standin.p12. Run from the project root; README shows how to start it.
 */
public class StoreServer {

    private static final String DIR = "stubs/server/";

    private final StoreApi api;
    private final ExecutorService threads = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "store-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpServer http;
    private final ServerSocket front;
    private HttpsServer https;

    /** Each call answered, oldest first: its route, a space, and the answer. */
    public final List<String> answered = Collections.synchronizedList(new ArrayList<>());

    private StoreServer(int port) throws IOException, JSONException {
        api = new StoreApi(new String(Files.readAllBytes(Paths.get(DIR + "store.json")), StandardCharsets.UTF_8));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        front = new ServerSocket(port, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(threads);
        http.start();
        threads.execute(this::relayRequests);
        try {
            https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", this::handle);
            https.setExecutor(threads);
            https.start();
        } catch (IOException | GeneralSecurityException e) {
            System.out.println("Store stand-in: no https on port 443 (" + e + ")");
            https = null;
        }
    }

    /** Starts the stand-in with http on the port (0 picks a free one). */
    public static StoreServer start(int port) throws IOException, JSONException {
        return new StoreServer(port);
    }

    /** The base url to keep in storeInfo data.url. */
    public String url() {
        return "http://127.0.0.1:" + front.getLocalPort() + "/";
    }

    /** Sets a payment order paid (the payment calls answer unpaid until then). */
    public void markPaid(String orderNo) throws JSONException {
        api.markPaid(orderNo);
    }

    /** The last OTP texted to the phone (the stand-in writes it to the console), or null. */
    public String otpSentTo(String phone) {
        return api.otpSentTo(phone);
    }

    /** The number of the newest payment order, or null before the first. */
    public String lastOrder() throws JSONException {
        return api.lastOrder();
    }

    public void stop() throws IOException {
        front.close();
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
        threads.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Store stand-in at " + server.url() + (server.https != null ? ", and https on port 443" : ""));
        Thread.currentThread().join();
    }

    /**
     * The front of the http port: the app's tasks send a header line with an empty name, which the
     * JDK's server refuses. It reads each request's head itself, drops such lines, and hands the
     * request on to the HTTP server, one request a connection.
     */
    private void relayRequests() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                threads.execute(() -> relay(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        try (Socket socket = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
            InputStream in = socket.getInputStream();
            StringBuilder head = new StringBuilder();
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
                if (!line.startsWith(":") && !line.toLowerCase(Locale.ROOT).startsWith("connection:")) {
                    head.append(line).append("\r\n");
                }
            }
            OutputStream out = server.getOutputStream();
            out.write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(in.readNBytes(length));
            out.flush();
            server.getInputStream().transferTo(socket.getOutputStream());
        } catch (IOException | RuntimeException e) {
            System.out.println("Store stand-in: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int api = path.indexOf("/api/");
        String route = (api < 0 ? path.substring(1) : path.substring(api + 5)).toLowerCase(Locale.ROOT);
        int status = 200;
        String type = "application/json; charset=utf-8";
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] parts = pair.split("=", 2);
                in.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
            if (route.startsWith("page/")) {
                answer = this.api.page(route.substring(5));
                type = "text/html; charset=utf-8";
            } else if (route.equals("getstoreurl")) {
                answer = this.api.storeUrl(in.optString("store_code"), url()).toString();
            } else {
                JSONObject out = this.api.answer(route, in, exchange.getRequestHeaders().getFirst("API-KEY"));
                answer = out == null ? null : out.toString();
            }
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("success", false).put("msg", "No such call: " + path).toString();
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"success\":false,\"msg\":\"The request is not JSON.\"}";
        }
        answered.add(route + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "standin.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}

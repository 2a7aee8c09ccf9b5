/*
 * Stand-in for the official authentication service (not the service itself): a small HTTP server
 * on 127.0.0.1 for /appinfocheck, /userregister, /registerquery and /postdata, answering form
 * posts with {"code":..,"msg":..,"pi":..}. It checks that a name is given and the 18-digit ID
 * number (birth date and check digit), keeps the registrations and gives each a pi, and answers
 * queries and reports from what it keeps. Set inAuth to leave new registrations in auth (code 2)
 * until they are queried. The module's fixed host is served over HTTPS: proxyHere() points the
 * JVM's HTTPS proxy at a tunnel that ends TLS with a certificate for that host (made once by the
 * JDK's keytool) and hands the requests on to the server, and makes the JVM trust that certificate.
 */
package authservice;

import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class OfficialAuthServiceStub {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_DIGITS = "10X98765432";
    private static final String HOST = "authservice.example";
    private static final String PASSWORD = "authservice";
    private static File keyStore;
    private static SSLContext tls;

    /** Each request as it came: "path" and the form's fields. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** New registrations stay in auth until they are queried. */
    public volatile boolean inAuth;

    private final Set<String> apps = new HashSet<>();
    private final Map<String, Registration> byUserId = new HashMap<>();
    private final Map<String, Registration> byIdNumber = new HashMap<>();
    private final Set<String> pis = new HashSet<>();
    private HttpServer server;
    private ServerSocket tunnel;

    /** @param appIds the apps that /appinfocheck knows */
    public OfficialAuthServiceStub(String... appIds) {
        for (String appId : appIds) {
            apps.add(appId);
        }
    }

    public OfficialAuthServiceStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        makeTls();
        daemon(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return this;
    }

    public void stop() {
        server.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void proxyHere() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Makes tls once: a key and self-signed certificate for HOST, from keytool. */
    private static synchronized void makeTls() throws IOException {
        if (tls != null) {
            return;
        }
        try {
            File file = File.createTempFile("authservice", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", HOST,
                    "-keyalg", "EC", "-validity", "2", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST)
                    .redirectErrorStream(true).start();
            String output = read(keytool.getInputStream());
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + output);
            }
            keyStore = file;
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            tls = context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Answers one CONNECT, ends TLS and copies the requests and answers to and from the server. */
    private void tunnel(Socket client) {
        try (Socket socket = client; Socket backend = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = socket.getInputStream();
            for (int ends = 0, c; ends < 4 && (c = in.read()) >= 0; ) {
                ends = c == '\r' || c == '\n' ? ends + 1 : 0;
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, HOST, socket.getPort(), true);
            secure.setUseClientMode(false);
            daemon(() -> copy(backend, secure));
            copy(secure, backend);
        } catch (IOException ignored) {
        }
    }

    private static void copy(Socket from, Socket to) {
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = from.getInputStream().read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
            to.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(read(exchange.getRequestBody()));
        String path = exchange.getRequestURI().getPath();
        form.put("path", path);
        requests.add(form);
        JsonObject answer;
        synchronized (this) {
            answer = answer(path, form);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String path, Map<String, String> form) {
        switch (path) {
            case "/appinfocheck":
                return apps.contains(form.get("appId")) ? ok() : failed("APP INVALID");
            case "/userregister":
                return register(form);
            case "/registerquery": {
                Registration registration = byUserId.get(form.get("userId"));
                if (registration == null) {
                    return failed("BUS AUTH CODE NO AUTH RECODE");
                }
                registration.inAuth = false;
                return ok().add("pi", registration.pi);
            }
            case "/postdata": {
                String pi = form.get("pi");
                boolean known = pi != null ? pis.contains(pi) : byUserId.containsKey(form.get("di"));
                return known ? ok() : failed("BUS AUTH CODE NO AUTH RECODE");
            }
            default:
                return failed("NOT FOUND");
        }
    }

    private JsonObject register(Map<String, String> form) {
        String name = form.getOrDefault("userName", "").trim();
        String idNumber = form.getOrDefault("idNumber", "");
        if (name.isEmpty()) {
            return failed("authentication failed");
        }
        if (!isValidIdNumber(idNumber)) {
            return failed("BUS AUTH IDNUM ILLEGAL");
        }
        Registration registration = byIdNumber.get(idNumber);
        if (registration != null && !registration.name.equals(name)) {
            return failed("BUS AUTH CODE NO AUTH RECODE");
        }
        if (registration == null) {
            registration = new Registration(name, UUID.randomUUID().toString().replace("-", ""), inAuth);
            byIdNumber.put(idNumber, registration);
            pis.add(registration.pi);
        }
        byUserId.put(form.get("userId"), registration);
        if (registration.inAuth) {
            return new JsonObject().add("code", 2).add("msg", "IN AUTH");
        }
        return ok().add("pi", registration.pi);
    }

    /** 17 digits with a real birth date, and the check digit that they give. */
    static boolean isValidIdNumber(String idNumber) {
        if (!idNumber.matches("\\d{17}[\\dX]")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            if (format.parse(idNumber.substring(6, 14)).after(new Date())) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNumber.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_DIGITS.charAt(sum % 11) == idNumber.charAt(17);
    }

    private static JsonObject ok() {
        return new JsonObject().add("code", 1).add("msg", "OK");
    }

    private static JsonObject failed(String msg) {
        return new JsonObject().add("code", 0).add("msg", msg);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static class Registration {
        final String name;
        final String pi;
        boolean inAuth;

        Registration(String name, String pi, boolean inAuth) {
            this.name = name;
            this.pi = pi;
            this.inAuth = inAuth;
        }
    }
}

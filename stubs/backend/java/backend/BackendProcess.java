// Part of the stand-in for the app's servers (test backend, not shipped with the app).
package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts {@link Backend} as a child JVM for tests and the app's start (a separate process, so its
 * JDK TLS is not touched by Robolectric's Conscrypt). The child's output is copied to this JVM's
 * System.out/System.err, and its stdout lines are kept for {@link #lastSmsCode(String)}.
 */
public final class BackendProcess {
    private static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());

    private BackendProcess() {
    }

    /**
     * Starts the backend in the working directory (the project root) and waits until it prints
     * "backend ready" (at most 30 s); a shutdown hook ends it. Returns null when something already
     * listens on 127.0.0.1:443 (a backend is running).
     */
    public static synchronized Process start() {
        if (accepts(Backend.HTTPS_PORT)) {
            return null;
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process p;
        try {
            p = new ProcessBuilder(java, "-cp", classPath(), "backend.Backend").start();
        } catch (IOException e) {
            throw new UncheckedIOException("can't start the backend", e);
        }
        CountDownLatch ready = new CountDownLatch(1);
        copy(p.getInputStream(), System.out, ready, "backend-stdout");
        copy(p.getErrorStream(), System.err, null, "backend-stderr");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            p.destroy();
            try {
                if (!p.waitFor(5, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                }
            } catch (InterruptedException e) {
                p.destroyForcibly();
            }
        }));
        long deadline = System.currentTimeMillis() + 30_000;
        try {
            while (!ready.await(100, TimeUnit.MILLISECONDS)) {
                if (!p.isAlive()) {
                    if (accepts(Backend.HTTPS_PORT)) {
                        return null; // another JVM started one meanwhile
                    }
                    throw new IllegalStateException("backend exited with code " + p.exitValue());
                }
                if (System.currentTimeMillis() > deadline) {
                    p.destroyForcibly();
                    throw new IllegalStateException("backend not ready within 30 s");
                }
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while starting the backend", e);
        }
        return p;
    }

    /**
     * The last SMS code the backend "sent" to the mobile (any formatting: only digits are
     * compared), or null. Reads the lines of a backend started here, else asks the running
     * backend's admin port.
     */
    public static String lastSmsCode(String mobile) {
        String want = Text.digits(mobile);
        synchronized (LINES) {
            for (int i = LINES.size() - 1; i >= 0; i--) {
                String line = LINES.get(i);
                int colon = line.lastIndexOf(": ");
                if (line.startsWith("SMS to ") && colon > 7 && Text.digits(line.substring(7, colon)).equals(want)) {
                    return line.substring(colon + 2).trim();
                }
            }
        }
        try {
            URL url = new URL("http://127.0.0.1:" + Backend.ADMIN_PORT + "/admin/sms?mobile="
                    + URLEncoder.encode(mobile, StandardCharsets.UTF_8));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            try {
                if (c.getResponseCode() == 200) {
                    try (InputStream in = c.getInputStream()) {
                        return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    }
                }
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            // no backend running
        }
        return null;
    }

    private static boolean accepts(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Where the backend classes are (they need nothing but the JDK), else this JVM's class path. */
    private static String classPath() {
        try {
            URL u = BackendProcess.class.getResource("Backend.class");
            if (u != null && u.getProtocol().equals("file")) {
                return Path.of(u.toURI()).getParent().getParent().toString();
            }
            if (u != null && u.getProtocol().equals("jar")) {
                String s = u.toString();
                return Path.of(URI.create(s.substring(4, s.indexOf("!/")))).toString();
            }
        } catch (Exception e) {
            // fall back to the class path
        }
        return System.getProperty("java.class.path");
    }

    private static void copy(InputStream in, PrintStream out, CountDownLatch ready, String name) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    out.println(line);
                    if (ready != null) {
                        LINES.add(line);
                        if (line.equals("backend ready")) {
                            ready.countDown();
                        }
                    }
                }
            } catch (IOException e) {
                // the backend ended
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }
}

// Part of the stand-in for the app's servers (test backend, not shipped with the app).
package backend;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * A small HTTP/1.1 server on a given (TLS or plain) server socket: keep-alive, Content-Length and
 * chunked request bodies, Expect: 100-continue. Response header names are sent exactly as given,
 * which S3 clients need (they read the lowercase x-amz-bucket-region).
 */
final class Http11 {
    interface Handler {
        void handle(Exchange x) throws Exception;
    }

    /** An error reply raised by a handler. */
    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Exchange {
        final String method;
        final String path;
        final String query;
        final List<String[]> requestHeaders;
        byte[] body = new byte[0];
        int status = 200;
        final List<String[]> headers = new ArrayList<>();
        byte[] out = new byte[0];

        Exchange(String method, String target, List<String[]> requestHeaders) {
            this.method = method;
            int q = target.indexOf('?');
            this.path = q < 0 ? target : target.substring(0, q);
            this.query = q < 0 ? "" : target.substring(q + 1);
            this.requestHeaders = requestHeaders;
        }

        String header(String name) {
            for (String[] h : requestHeaders) {
                if (h[0].equalsIgnoreCase(name)) {
                    return h[1];
                }
            }
            return null;
        }

        /** The Host header without port, lower case. */
        String host() {
            String h = header("Host");
            if (h == null) {
                return "";
            }
            int colon = h.lastIndexOf(':');
            if (colon > 0 && h.indexOf(']') < colon) {
                h = h.substring(0, colon);
            }
            return h.toLowerCase();
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        void addHeader(String name, String value) {
            headers.add(new String[] {name, value});
        }

        void send(int status, String contentType, byte[] data) {
            this.status = status;
            if (contentType != null) {
                addHeader("Content-Type", contentType);
            }
            this.out = data;
        }

        void send(int status, String contentType, String text) {
            send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Http11() {
    }

    /** Accepts connections on a thread of its own; each connection gets a thread. */
    static void serve(ServerSocket server, Handler handler, String name) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> connection(s, handler), name + "-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        System.err.println(name + ": accept failed: " + e);
                    }
                }
            }
        }, name);
        acceptor.start();
    }

    private static void connection(Socket s, Handler handler) {
        try (Socket socket = s) {
            socket.setSoTimeout(120_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (true) {
                String line = readLine(in);
                if (line == null) {
                    return;
                }
                if (line.isEmpty()) {
                    continue;
                }
                String[] parts = line.split(" ");
                if (parts.length != 3) {
                    return;
                }
                List<String[]> headers = new ArrayList<>();
                String h;
                while ((h = readLine(in)) != null && !h.isEmpty()) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        headers.add(new String[] {h.substring(0, colon).trim(), h.substring(colon + 1).trim()});
                    }
                }
                Exchange x = new Exchange(parts[0], parts[1], headers);
                if ("100-continue".equalsIgnoreCase(x.header("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                String te = x.header("Transfer-Encoding");
                String cl = x.header("Content-Length");
                if (te != null && te.toLowerCase().contains("chunked")) {
                    x.body = readChunked(in);
                } else if (cl != null) {
                    x.body = in.readNBytes(Integer.parseInt(cl.trim()));
                }
                try {
                    handler.handle(x);
                } catch (HttpError e) {
                    x.headers.clear();
                    x.send(e.status, "text/plain; charset=utf-8", e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    x.headers.clear();
                    x.send(500, "text/plain; charset=utf-8", String.valueOf(e));
                }
                boolean close = "close".equalsIgnoreCase(x.header("Connection")) || "HTTP/1.0".equals(parts[2]);
                write(out, x, close);
                if (close) {
                    return;
                }
            }
        } catch (IOException e) {
            // The peer went away or timed out.
        }
    }

    private static void write(OutputStream out, Exchange x, boolean close) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(x.status).append(' ').append(reason(x.status)).append("\r\n");
        boolean hasLength = false;
        for (String[] h : x.headers) {
            hasLength |= h[0].equalsIgnoreCase("Content-Length");
            sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        if (!hasLength) {
            sb.append("Content-Length: ").append(x.out.length).append("\r\n");
        }
        sb.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))).append("\r\n");
        if (close) {
            sb.append("Connection: close\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(x.method) && x.status != 204 && x.status != 304) {
            out.write(x.out);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (b.size() > 65536) {
                throw new IOException("line too long");
            }
            b.write(c);
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        String s = b.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (true) {
            String size = readLine(in);
            if (size == null) {
                throw new IOException("truncated chunked body");
            }
            int semi = size.indexOf(';');
            int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
            if (n == 0) {
                String trailer;
                while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                    // trailers are ignored
                }
                return b.toByteArray();
            }
            b.write(in.readNBytes(n));
            readLine(in);
        }
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 402: return "Payment Required";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 422: return "Unprocessable Entity";
            case 501: return "Not Implemented";
            default: return status >= 500 ? "Server Error" : "Status";
        }
    }
}

package yo.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the UGC server that takes the weather users report: POST /weather with the
 * observation as form fields. It keeps every report it accepts, in memory, on this machine's
 * loopback address at a free port; a report without a weather field is refused (400). Point
 * UgcWebClient at getUrl() (the yo.ugcServerUrl setting).
 */
public final class UgcServerStub {
    private final ServerSocket socket;
    private final List<Map<String, String>> reports = new ArrayList<>();

    public UgcServerStub() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "UgcServerStub");
        thread.setDaemon(true);
        thread.start();
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort() + "/";
    }

    /** The reports accepted so far, oldest first, each its fields by name. */
    public synchronized List<Map<String, String>> getReports() {
        return new ArrayList<>(reports);
    }

    public void close() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "UgcServerStub-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null) return;
            int length = 0;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            byte[] body = in.readNBytes(length);
            String[] parts = requestLine.split(" ");
            String status;
            if (parts.length > 1 && parts[0].equals("POST") && parts[1].endsWith("/weather")) {
                Map<String, String> fields = parseForm(new String(body, StandardCharsets.UTF_8));
                if (fields.get("weather") == null || fields.get("weather").isEmpty()) {
                    status = "400 Bad Request";
                } else {
                    synchronized (this) {
                        reports.add(fields);
                    }
                    status = "200 OK";
                }
            } else {
                status = "404 Not Found";
            }
            byte[] bytes = "{}".getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        if (c == -1 && b.size() == 0) return null;
        return b.toString("US-ASCII");
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int e = pair.indexOf('=');
            String key = URLDecoder.decode(e == -1 ? pair : pair.substring(0, e), "UTF-8");
            String value = e == -1 ? "" : URLDecoder.decode(pair.substring(e + 1), "UTF-8");
            result.put(key, value);
        }
        return result;
    }
}

package yo.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the radar tile server: a token for the account that a run or a test sets
 * (POST /authorize/token?user=&password=), the capabilities put in (/api/v1/capabilities) and the
 * tile images put in (/api/v1/image/tile/Z/X/Y/TIME/LAYER), both only for a valid token, the
 * capabilities after the delay that a test sets. On this machine's loopback address at a free
 * port; point the radar at getUrl() (the debug option mapServerUrl).
 */
public final class RadarTileServerStub {
    private final ServerSocket socket;
    private final Map<String, byte[]> tiles = new HashMap<>();
    private String user;
    private String password;
    private String token;
    private String capabilities;
    private int tileRequestCount;
    private long capabilitiesDelay;

    public RadarTileServerStub() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "RadarTileServerStub");
        thread.setDaemon(true);
        thread.start();
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort() + "/";
    }

    /** The account that gets a token. */
    public synchronized void setAccount(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** The capabilities object: the radar layers with their times and extents. */
    public synchronized void setCapabilities(String json) {
        capabilities = json;
    }

    /** A tile image for a zoom, place, time ("2026-12-13T10:00:00Z") and layer id. */
    public synchronized void putTile(int z, int x, int y, String time, int layer, byte[] png) {
        tiles.put(z + "/" + x + "/" + y + "/" + time + "/" + layer, png);
    }

    /** How long the capabilities take to come, in ms (a slow server). */
    public synchronized void setCapabilitiesDelay(long ms) {
        capabilitiesDelay = ms;
    }

    public synchronized int getTileRequestCount() {
        return tileRequestCount;
    }

    public void close() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "RadarTileServerStub-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) return;
            String authorization = null;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase(Locale.ROOT).startsWith("authorization:")) {
                    authorization = line.substring(14).trim();
                }
            }
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            String path = URLDecoder.decode(q == -1 ? target : target.substring(0, q), "UTF-8");
            Map<String, String> params = new HashMap<>();
            if (q != -1) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int e = pair.indexOf('=');
                    if (e != -1) params.put(pair.substring(0, e), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
                }
            }
            long delay;
            synchronized (this) {
                delay = path.endsWith("/api/v1/capabilities") ? capabilitiesDelay : 0;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            byte[] body;
            String type = "application/json";
            synchronized (this) {
                boolean authorized = token != null && ("Bearer " + token).equals(authorization);
                if (path.endsWith("/authorize/token")) {
                    body = answerToken(params.get("user"), params.get("password"));
                } else if (path.endsWith("/api/v1/capabilities")) {
                    body = authorized && capabilities != null ? capabilities.getBytes(StandardCharsets.UTF_8) : null;
                } else if (path.contains("/api/v1/image/tile/")) {
                    tileRequestCount++;
                    body = authorized ? tiles.get(path.substring(path.indexOf("/api/v1/image/tile/") + 19)) : null;
                    type = "image/png";
                } else {
                    body = null;
                }
            }
            String status = body == null ? "404 Not Found" : "200 OK";
            if (body == null) body = "{}".getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private byte[] answerToken(String user, String password) {
        if (this.user == null || !this.user.equals(user) || !this.password.equals(password)) return null;
        token = UUID.randomUUID().toString();
        return ("{\"token_type\":\"bearer\",\"expires_in\":3600,\"access_token\":\"" + token + "\"}")
                .getBytes(StandardCharsets.UTF_8);
    }
}

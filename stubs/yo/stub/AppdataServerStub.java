package yo.stub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's data server (appdata): the files that the native landscapes download by
 * path, such as a season's sprite tree zip (/landscape/town/summer_0.zip), the ocean's sprites and
 * the water's textures (/water/foam_0.jpg). It answers only from the files a run or a test puts
 * in, on this machine's loopback address at a free port; a zip is answered with the files put
 * under the folder of its name (summer_0.zip with those of summer_0/). The query is not read.
 * Point the app at getUrl() (the yo.appdataServerUrl setting). The placeholder data of the native
 * landscapes lies beside this file, in appdata/ (putFolder).
 */
public final class AppdataServerStub {
    private final ServerSocket socket;
    private final Map<String, byte[]> files = new TreeMap<>();
    private final java.util.Set<String> failing = new java.util.HashSet<>();

    public AppdataServerStub() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "AppdataServerStub");
        thread.setDaemon(true);
        thread.start();
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    /** A file served at /path. */
    public synchronized void putFile(String path, byte[] content) {
        files.put(path.startsWith("/") ? path : "/" + path, content);
    }

    /** Every file under root, served at its path relative to root. */
    public void putFolder(File root) throws IOException {
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                putFile(root.toPath().relativize(f).toString().replace(File.separatorChar, '/'), Files.readAllBytes(f));
            }
        }
    }

    /** The next request for /path is answered with an error (404 Not Found), later ones as before. */
    public synchronized void failOnce(String path) {
        failing.add(path);
    }

    public void close() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "AppdataServerStub-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = in.readLine();
            if (requestLine == null) return;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // headers are not needed
            }
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            byte[] body = answer(q == -1 ? target : target.substring(0, q));
            String status = body == null ? "404 Not Found" : "200 OK";
            if (body == null) body = new byte[0];
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private synchronized byte[] answer(String path) throws IOException {
        if (failing.remove(path)) return null;
        byte[] file = files.get(path);
        if (file != null || !path.endsWith(".zip")) return file;
        String folder = path.substring(0, path.length() - 4) + "/";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean any = false;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                if (!e.getKey().startsWith(folder)) continue;
                zip.putNextEntry(new ZipEntry(e.getKey().substring(folder.length())));
                zip.write(e.getValue());
                zip.closeEntry();
                any = true;
            }
        }
        return any ? bytes.toByteArray() : null;
    }
}

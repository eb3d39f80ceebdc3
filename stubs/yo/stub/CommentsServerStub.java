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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the comments server (a Commento-style API under /api/): the root comments of a page
 * (comment/rootlist, newest first), a comment with its replies (comment/subtreelist), posting
 * (comment/new), the signed-in commenter (commenter/self), signing in with Google (a new commenter
 * token from commenter/token/new, tied by oauth/weatherapp/callback?commenterToken=...&
 * googleAccessToken=... to the commenter of that Google account), and blocking commenters, whose
 * comments the blocker then no longer gets (commenter/block, commenter/unblock,
 * commenter/blockedCommenters), and a moderator's bans, whose comments no one then gets
 * (commenter/ban, commenter/unban, commenter/banned). It keeps the comments, commenters and Google accounts that a run or
 * a test puts in, and those posted, signed in, blocked and banned through it, in memory, on this machine's
 * loopback address at a free port; point the app at getUrl() (the yo.commentsServerUrl setting).
 */
public final class CommentsServerStub {
    private static final class Commenter {
        final String hex;
        final String name;
        final boolean moderator;

        Commenter(String hex, String name, boolean moderator) {
            this.hex = hex;
            this.name = name;
            this.moderator = moderator;
        }
    }

    private static final class Comment {
        final String hex;
        final String path;
        final String parentHex;
        final String commenterHex;
        final String markdown;
        final long time;

        Comment(String hex, String path, String parentHex, String commenterHex, String markdown, long time) {
            this.hex = hex;
            this.path = path;
            this.parentHex = parentHex;
            this.commenterHex = commenterHex;
            this.markdown = markdown;
            this.time = time;
        }
    }

    private final ServerSocket socket;
    private final Map<String, Commenter> tokens = new LinkedHashMap<>();
    private final Map<String, Commenter> commenters = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, List<String>> blocked = new LinkedHashMap<>();
    private final List<String> banned = new ArrayList<>();
    private final Map<String, Commenter> googleAccounts = new LinkedHashMap<>();
    private long clock = 1_700_000_000_000L;
    private int issuedTokens;

    public CommentsServerStub() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "CommentsServerStub");
        thread.setDaemon(true);
        thread.start();
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    /** A commenter, signed in with the given token. */
    public synchronized void putCommenter(String token, String hex, String name, boolean moderator) {
        Commenter c = new Commenter(hex, name, moderator);
        commenters.put(hex, c);
        tokens.put(token, c);
    }

    /** A commenter who signs in with the Google account of the given access token. */
    public synchronized void putGoogleAccount(String accessToken, String hex, String name) {
        Commenter c = new Commenter(hex, name, false);
        commenters.put(hex, c);
        googleAccounts.put(accessToken, c);
    }

    /** A comment on a page ("/l/ID"), under parentHex ("root" for a top-level one); gives its hex. */
    public synchronized String putComment(String path, String parentHex, String commenterHex, String markdown) {
        String hex = "c" + (comments.size() + 1);
        comments.add(new Comment(hex, path, parentHex, commenterHex, markdown, clock += 60_000L));
        return hex;
    }

    /** The comments of a page, in the order they came, as "hex parentHex markdown" lines. */
    public synchronized List<String> getComments(String path) {
        List<String> result = new ArrayList<>();
        for (Comment c : comments) {
            if (c.path.equals(path)) result.add(c.hex + " " + c.parentHex + " " + c.markdown);
        }
        return result;
    }

    public void close() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "CommentsServerStub-client");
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
            int length = 0;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            char[] buffer = new char[length];
            int read = 0;
            while (read < length) {
                int n = in.read(buffer, read, length - read);
                if (n < 0) break;
                read += n;
            }
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            int q = path.indexOf('?');
            String query = q == -1 ? "" : path.substring(q + 1);
            if (q != -1) path = path.substring(0, q);
            String body;
            try {
                JSONObject request = new JSONObject(read == 0 ? "{}" : new String(buffer, 0, read));
                for (String pair : query.split("&")) {
                    int e = pair.indexOf('=');
                    if (e > 0) request.put(URLDecoder.decode(pair.substring(0, e), "UTF-8"), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
                }
                synchronized (this) {
                    body = answer(path, request);
                }
            } catch (JSONException e) {
                body = null;
            }
            byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
            String status = body == null ? "404 Not Found" : "200 OK";
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private String answer(String path, JSONObject request) throws JSONException {
        if (path.endsWith("/commenter/token/new")) {
            return new JSONObject().put("success", true).put("commenterToken", "issued-" + (++issuedTokens)).toString();
        }
        if (path.endsWith("/oauth/weatherapp/callback")) {
            Commenter account = googleAccounts.get(request.optString("googleAccessToken"));
            if (account == null) return null;
            tokens.put(request.optString("commenterToken"), account);
            return new JSONObject().put("success", true).toString();
        }
        Commenter self = tokens.get(request.optString("commenterToken"));
        if (path.endsWith("/commenter/self")) {
            JSONObject result = new JSONObject().put("success", self != null);
            if (self != null) result.put("commenter", commenterJson(self));
            return result.toString();
        }
        List<String> hidden = self == null ? new ArrayList<>() : blocked.computeIfAbsent(self.hex, k -> new ArrayList<>());
        if (path.endsWith("/commenter/block") || path.endsWith("/commenter/unblock")) {
            if (self == null || !commenters.containsKey(request.optString("commenterHex"))) {
                return new JSONObject().put("success", false).toString();
            }
            hidden.remove(request.optString("commenterHex"));
            if (path.endsWith("/block")) hidden.add(request.optString("commenterHex"));
            return new JSONObject().put("success", true).toString();
        }
        if (path.endsWith("/commenter/blockedCommenters")) {
            if (self == null) return new JSONObject().put("success", false).toString();
            JSONArray list = new JSONArray();
            for (String hex : hidden) list.put(commenterJson(commenters.get(hex)));
            return new JSONObject().put("success", true).put("blockedCommenters", list).toString();
        }
        if (path.endsWith("/commenter/ban") || path.endsWith("/commenter/unban")) {
            if (self == null || !self.moderator || !commenters.containsKey(request.optString("commenterHex"))) {
                return new JSONObject().put("success", false).toString();
            }
            banned.remove(request.optString("commenterHex"));
            if (path.endsWith("/ban")) banned.add(request.optString("commenterHex"));
            return new JSONObject().put("success", true).toString();
        }
        if (path.endsWith("/commenter/banned")) {
            if (self == null || !self.moderator) return new JSONObject().put("success", false).toString();
            JSONArray list = new JSONArray();
            for (String hex : banned) list.put(commenterJson(commenters.get(hex)));
            return new JSONObject().put("success", true).put("bannedCommenters", list).toString();
        }
        if (path.endsWith("/comment/rootlist")) {
            String page = request.optString("path");
            List<Comment> roots = new ArrayList<>();
            for (Comment c : comments) {
                if (c.path.equals(page) && "root".equals(c.parentHex) && !hidden.contains(c.commenterHex)
                        && !banned.contains(c.commenterHex)) roots.add(0, c);
            }
            int perPage = Math.max(1, request.optInt("per_page", 50));
            int from = Math.max(0, request.optInt("page", 1) - 1) * perPage;
            List<Comment> shown = roots.subList(Math.min(from, roots.size()), Math.min(from + perPage, roots.size()));
            return listJson(shown, self).put("totalComments", roots.size()).put("page", request.optInt("page", 1)).toString();
        }
        if (path.endsWith("/comment/subtreelist")) {
            List<Comment> shown = new ArrayList<>();
            for (Comment c : comments) {
                if (c.hex.equals(request.optString("parentHex"))) shown.add(c);
            }
            addReplies(request.optString("parentHex"), shown);
            shown.removeIf(c -> hidden.contains(c.commenterHex) || banned.contains(c.commenterHex));
            return listJson(shown, self).put("totalComments", shown.size()).toString();
        }
        if (path.endsWith("/comment/new")) {
            if (self == null) return new JSONObject().put("success", false).put("message", "bad token").toString();
            String markdown = request.optString("markdown");
            String hex = putComment(request.optString("path"), request.optString("parentHex", "root"), self.hex, markdown);
            return new JSONObject().put("success", true).put("commentHex", hex).put("state", "approved")
                    .put("html", "<p>" + markdown + "</p>").toString();
        }
        return null;
    }

    private void addReplies(String parentHex, List<Comment> out) {
        for (Comment c : comments) {
            if (c.parentHex.equals(parentHex)) {
                out.add(c);
                addReplies(c.hex, out);
            }
        }
    }

    private JSONObject listJson(List<Comment> shown, Commenter self) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray list = new JSONArray();
        JSONObject people = new JSONObject();
        for (Comment c : shown) {
            int replies = 0;
            for (Comment r : comments) {
                if (r.parentHex.equals(c.hex)) replies++;
            }
            list.put(new JSONObject().put("commentHex", c.hex).put("parentHex", c.parentHex)
                    .put("commenterHex", c.commenterHex).put("markdown", c.markdown)
                    .put("creationDate", format.format(new Date(c.time))).put("repliesCount", replies));
            Commenter author = commenters.get(c.commenterHex);
            if (author != null) people.put(author.hex, commenterJson(author));
        }
        return new JSONObject().put("success", true).put("isModerator", self != null && self.moderator)
                .put("comments", list).put("commenters", people);
    }

    private static JSONObject commenterJson(Commenter c) throws JSONException {
        return new JSONObject().put("commenterHex", c.hex).put("name", c.name).put("isModerator", c.moderator);
    }
}

// Stand-in for the management server that commands players (not the real one), for runs and tests.
// It listens on 127.0.0.1, serves the files of the folder it is given, always refuses the
// registration (the licence check), answers every other call with success, keeps each request and
// upload under <folder>/received/, and hands out the commands it is given.
//
//   java stubs.ServerStandIn <port> <folder>              serve <folder> until killed
//   java stubs.ServerStandIn push <port> <message> <id>   hand a command to a player's PortListener
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class ServerStandIn {

    /** The prefix of the API paths; a path without it is taken as it is. */
    static final String API_PREFIX = "/dsa/api";

    /** One request as it was received. */
    public static class Received {
        public final String method, path, query, body;
        public final List<String> files;

        Received(String method, String path, String query, String body, List<String> files) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.files = files;
        }

        String toJson() {
            StringBuilder sb = new StringBuilder("{\"method\":" + q(method) + ",\"path\":" + q(path)
                    + ",\"query\":" + q(query) + ",\"body\":" + q(body) + ",\"files\":[");
            for (int i = 0; i < files.size(); i++) {
                sb.append(i == 0 ? "" : ",").append(q(files.get(i)));
            }
            return sb.append("]}").toString();
        }
    }

    private final int port;
    private final File folder, receivedDir, uploadsDir, commandsFile;
    private final List<Received> received = new ArrayList<>();
    private final List<String> commands = new ArrayList<>(); // "id|message"
    private HttpServer server;
    private ExecutorService executor;

    public ServerStandIn(int port, File folder) throws IOException {
        this.port = port;
        this.folder = folder.getCanonicalFile();
        receivedDir = new File(this.folder, "received");
        uploadsDir = new File(receivedDir, "uploads");
        commandsFile = new File(this.folder, "commands.txt");
    }

    public void start() throws IOException {
        uploadsDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ServerStandIn");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** The port it listens on (the one it was given, or the one chosen for 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every request received so far, in order. */
    public List<Received> getRequests() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Queues a command for the player's command polling; it is handed out once. */
    public void addCommand(int id, String message) {
        synchronized (commands) {
            commands.add(id + "|" + message);
        }
    }

    /** Hands a command to a player's PortListener on this machine: one line, "id|message". */
    public static void push(int port, String message, int id) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port);
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            out.write(id + "|" + message + "\n");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            List<String> files = new ArrayList<>();
            String text = contentType != null && contentType.startsWith("multipart/")
                    ? saveParts(body, contentType, files) : new String(body, StandardCharsets.UTF_8);
            record(new Received(method, path, ex.getRequestURI().getRawQuery(), text, files));

            File file = new File(folder, path).getCanonicalFile();
            String api = path.startsWith(API_PREFIX) ? path.substring(API_PREFIX.length()) : path;
            if (method.equals("GET") && file.isFile() && file.getPath().startsWith(folder.getPath() + File.separator)
                    && !file.getPath().startsWith(receivedDir.getPath() + File.separator)) {
                sendFile(ex, file);
            } else if (method.equals("POST") && path.endsWith("/players")) {
                sendJson(ex, "{\"success\":false,\"msg\":\"The licence is refused by this server.\"}");
            } else if (api.startsWith("/players/contenttype/")) {
                int type = new File(folder, "playlist.json").isFile() ? 1 : new File(folder, "template.json").isFile() ? 2 : 0;
                sendJson(ex, type == 0 ? "{\"success\":false,\"msg\":\"No content\"}"
                        : "{\"success\":true,\"msg\":\"OK\",\"result\":{\"content_type_id\":" + type + "}}");
            } else if (api.startsWith("/playlist/contents/") || api.startsWith("/template/contents/")) {
                File content = new File(folder, api.startsWith("/playlist") ? "playlist.json" : "template.json");
                sendJson(ex, content.isFile() ? new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8)
                        : "{\"success\":false,\"msg\":\"No content\"}");
            } else if (method.equals("GET") && api.startsWith("/playercommands")) {
                sendJson(ex, "{\"success\":true,\"msg\":\"OK\",\"result\":[" + takeCommands() + "]}");
            } else if (api.startsWith("/players/getServerTime")) {
                sendJson(ex, "{\"success\":true,\"msg\":\"OK\",\"result\":{\"server_time\":" + System.currentTimeMillis() / 1000 + "}}");
            } else if (method.equals("GET") && !api.startsWith("/players")) {
                ex.sendResponseHeaders(404, -1);
            } else {
                sendJson(ex, "{\"success\":true,\"msg\":\"OK\"}");
            }
        } finally {
            ex.close();
        }
    }

    private void record(Received r) throws IOException {
        synchronized (received) {
            received.add(r);
            try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(receivedDir, "requests.log"), true), StandardCharsets.UTF_8)) {
                w.write(r.toJson() + "\n");
            }
        }
    }

    /** The pending commands, from commands.txt (then deleted) and addCommand, as JSON objects. */
    private String takeCommands() throws IOException {
        synchronized (commands) {
            if (commandsFile.isFile()) {
                for (String line : Files.readAllLines(commandsFile.toPath(), StandardCharsets.UTF_8)) {
                    if (line.contains("|")) {
                        commands.add(line.trim());
                    }
                }
                commandsFile.delete();
            }
            StringBuilder sb = new StringBuilder();
            for (String c : commands) {
                int sep = c.indexOf('|');
                sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":").append(Integer.parseInt(c.substring(0, sep).trim()))
                        .append(",\"command\":").append(q(c.substring(sep + 1))).append('}');
            }
            commands.clear();
            return sb.toString();
        }
    }

    /** Saves each file part under received/uploads; returns the other parts as name=value&... */
    private String saveParts(byte[] body, String contentType, List<String> files) throws IOException {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        StringBuilder text = new StringBuilder();
        // ISO-8859-1 maps each byte to one char, so a file part's bytes come back unchanged.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String filename = param(headers, "filename");
            if (filename != null) {
                String name = new File(filename).getName();
                Files.write(new File(uploadsDir, name).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                files.add(name);
            } else {
                text.append(text.length() == 0 ? "" : "&").append(param(headers, "name")).append('=')
                        .append(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    private static String param(String headers, String key) {
        int i = headers.indexOf("; " + key + "=\"");
        if (i < 0) {
            return null;
        }
        int start = i + key.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    /** 200 with the whole file, or 206 with the rest of it for "Range: bytes=N-". */
    private static void sendFile(HttpExchange ex, File file) throws IOException {
        long length = file.length();
        long start = 0;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')).trim());
            if (start >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, length - start == 0 ? -1 : length - start);
        try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skip(start);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A JSON string literal, or null. */
    static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 4 && args[0].equals("push")) {
            push(Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3]));
            return;
        }
        ServerStandIn standIn = new ServerStandIn(Integer.parseInt(args[0]), new File(args[1]));
        standIn.start();
        System.out.println("Server stand-in on http://127.0.0.1:" + standIn.getPort() + " serving " + standIn.folder);
    }
}

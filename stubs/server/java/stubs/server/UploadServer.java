// A local replacement for the game's picture upload server, which is not here. ImageImportActivity
// posts the picture to the "url" extra the game gives it (when no game activity runs) as
// multipart/form-data: text fields (token, class, method) and the file field "icon". This server, on
// 127.0.0.1, reads that body, keeps each file in a folder of its own and answers
// {"errorCode":0,"errorMessage":"success","bytes":<file size>}; a body without a file gets 400.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UploadServer {

    private static HttpServer server;
    private static File folder;
    private static volatile String last;

    private UploadServer() {
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) and returns the upload URL. */
    public static synchronized String start(int port) throws IOException {
        stop();
        folder = Files.createTempDirectory("uploads").toFile();
        last = null;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload", UploadServer::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The last upload: its text fields and each kept file with its size; null when none came. */
    public static String lastUpload() {
        return last;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, File> files = new LinkedHashMap<>();
        if ("POST".equals(exchange.getRequestMethod()) && m.find()) {
            parse(body, ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), fields, files);
        }
        String answer;
        int status;
        if (files.isEmpty()) {
            status = 400;
            answer = "{\"errorCode\":400,\"errorMessage\":\"no file\"}";
        } else {
            long bytes = 0;
            StringBuilder text = new StringBuilder(fields.toString());
            for (Map.Entry<String, File> file : files.entrySet()) {
                bytes += file.getValue().length();
                text.append(' ').append(file.getKey()).append('=').append(file.getValue().length()).append(" bytes");
            }
            last = text.toString();
            System.out.println("UploadServer: received " + last);
            status = 200;
            answer = "{\"errorCode\":0,\"errorMessage\":\"success\",\"bytes\":" + bytes + "}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Splits the body at each delimiter; a part with filename= is a file, else a text field. */
    private static void parse(byte[] body, byte[] delimiter, Map<String, String> fields, Map<String, File> files) throws IOException {
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                return;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                return;
            }
            // the part: CRLF, headers, CRLF CRLF, content, CRLF
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next) {
                return;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int contentEnd = Math.max(contentStart, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] content = Arrays.copyOfRange(body, contentStart, contentEnd);
                if (headers.contains("filename=")) {
                    File file = new File(folder, System.nanoTime() + "-" + name.group(1));
                    Files.write(file.toPath(), content);
                    files.put(name.group(1), file);
                } else {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

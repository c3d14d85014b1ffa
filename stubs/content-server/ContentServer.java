// STAND-IN: not part of the app. It stands in for the remote hosts the app's tracks live on, which
// can't be had here: it serves the files in files/ beside it (a playlist file, audio files), a live
// stream at /stream that loops files/stream.ogg, and that stream's status line at /7.html, computed
// from what it serves. Run: java stubs/content-server/ContentServer.java [port]  (127.0.0.1 only).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
    static final int MAX_LISTENERS = 32;
    static final int MAX_STREAM_SECONDS = 3600;
    static final Map<String, String> TYPES = Map.of("ogg", "audio/ogg", "mp3", "audio/mpeg",
            "m3u", "audio/x-mpegurl", "pls", "audio/x-scpls", "html", "text/html", "txt", "text/plain",
            "json", "application/json");
    static final AtomicInteger current = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Set<String> unique = ConcurrentHashMap.newKeySet();
    static volatile boolean running = true;
    static Path dir;
    static byte[] stream = new byte[0];
    static int bitrateKbps, bytesPerSecond;
    static String title;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18414;
        Path source = ProcessHandle.current().info().arguments()
                .flatMap(a -> Arrays.stream(a).filter(s -> s.endsWith("ContentServer.java")).findFirst())
                .map(Path::of).orElse(Path.of("stubs/content-server/ContentServer.java"));
        dir = source.toAbsolutePath().getParent().resolve("files").normalize();
        readStream(dir.resolve("stream.ogg"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(MAX_LISTENERS + 8);
        server.setExecutor(pool);
        server.createContext("/", ContentServer::handle);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            running = false;
            server.stop(0);
            pool.shutdownNow();
        }));
        server.start();
        System.out.println("content server on http://127.0.0.1:" + port + "/ serving " + dir);
    }

    /** Reads the looped file's nominal bitrate, duration and title from its Ogg Vorbis headers. */
    static void readStream(Path file) throws IOException {
        title = file.getFileName().toString();
        if (!Files.isRegularFile(file)) {
            return;
        }
        stream = Files.readAllBytes(file);
        String text = new String(stream, StandardCharsets.ISO_8859_1);
        int id = text.indexOf("\u0001vorbis");
        long rate = id < 0 ? 0 : readLittleEndian(id + 12, 4);
        long nominal = id < 0 ? 0 : readLittleEndian(id + 20, 4);
        long samples = readLittleEndian(text.lastIndexOf("OggS") + 6, 8);
        double seconds = rate > 0 && samples > 0 ? (double) samples / rate : 1;
        bytesPerSecond = (int) Math.max(1, stream.length / seconds);
        bitrateKbps = (int) (nominal > 0 ? nominal / 1000 : bytesPerSecond * 8L / 1000);
        Matcher m = Pattern.compile("(?i)title=").matcher(text);
        if (m.find() && m.start() >= 4) {
            title = text.substring(m.end(), m.start() + (int) readLittleEndian(m.start() - 4, 4));
        }
    }

    static long readLittleEndian(int at, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (stream[at + i] & 0xff);
        }
        return v;
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                String line = current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + unique.size()
                        + "," + bitrateKbps + "," + title;
                send(ex, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = dir.resolve(path.substring(1)).normalize();
                if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                    send(ex, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    String name = file.getFileName().toString();
                    String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
                    send(ex, 200, type, Files.readAllBytes(file));
                }
            }
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            ex.getResponseBody().write(body);
        }
    }

    /** Loops stream.ogg, chunked, at the file's own byte rate, while the client listens. */
    static void stream(HttpExchange ex) throws IOException {
        if (stream.length == 0 || current.get() >= MAX_LISTENERS) {
            send(ex, stream.length == 0 ? 404 : 503, "text/plain", new byte[0]);
            return;
        }
        unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/ogg");
            ex.getResponseHeaders().set("icy-br", String.valueOf(bitrateKbps));
            ex.getResponseHeaders().set("icy-name", title);
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            int chunk = Math.max(1, bytesPerSecond / 4);
            long sent = 0;
            long end = (long) MAX_STREAM_SECONDS * bytesPerSecond;
            while (running && sent < end) {
                int at = (int) (sent % stream.length);
                int n = Math.min(chunk, stream.length - at);
                out.write(stream, at, n);
                out.flush();
                sent += n;
                Thread.sleep(n * 1000L / bytesPerSecond);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener went away or the server is stopping
        } finally {
            current.decrementAndGet();
        }
    }
}

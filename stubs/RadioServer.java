/*
 * Stand-in for the outside radio server that the app's HTTP tracks, live stream and podcast feed
 * come from (a stream server with a status page, and a web server for files and feeds), which
 * cannot be had here. It serves, on this machine only:
 *   /audio/<name>  a short audio file (a tone, as WAV) for any track name;
 *   /stream        a live stream that keeps sending audio while a client listens;
 *   /7.html        the stream's status page, "current,status,peak,max,unique,bitrate,title",
 *                  counted from the clients actually connected to /stream;
 *   /feed.xml      a podcast feed, and /playlist.m3u a remote playlist, listing its own files.
 * Start it with: java stubs/RadioServer.java [port]   (port 8000 unless given)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RadioServer {
    static final int SAMPLE_RATE = 8000;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
    static final String STREAM_TITLE = "Adios Live - Test Tone";

    final AtomicInteger current = new AtomicInteger();
    final AtomicInteger peak = new AtomicInteger();
    final Set<String> unique = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        new RadioServer().start(port);
        System.out.println("RadioServer listening on http://localhost:" + port + "/");
    }

    HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/audio/", exchange -> send(exchange, 200, "audio/wav", wav(2, 440)));
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", exchange -> send(exchange, 200, "text/html",
                ("<html><body>" + current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                        + unique.size() + "," + BITRATE_KBPS + "," + STREAM_TITLE + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8)));
        server.createContext("/feed.xml", exchange -> {
            String base = base(exchange);
            StringBuilder items = new StringBuilder();
            for (int i = 1; i <= 2; i++) {
                items.append("<item><title>Episode ").append(i).append("</title><description>Episode ")
                        .append(i).append(" of the test podcast</description><enclosure url=\"").append(base)
                        .append("/audio/episode").append(i).append(".wav\" type=\"audio/wav\"/></item>");
            }
            send(exchange, 200, "application/rss+xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                    + "<title>Adios Podcast</title>" + items + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/playlist.m3u", exchange -> {
            String base = base(exchange);
            send(exchange, 200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:2,First Song\n" + base + "/audio/song1.wav\n"
                    + "#EXTINF:2,Second Song\n" + base + "/audio/song2.wav\n").getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    /** Sends a tone paced at its real rate for as long as the client keeps listening. */
    void stream(HttpExchange exchange) throws IOException {
        unique.add(exchange.getRemoteAddress().getAddress().getHostAddress() + ":"
                + exchange.getRequestHeaders().getFirst("User-Agent"));
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] second = tone(SAMPLE_RATE, 330);
            out.write(header(Integer.MAX_VALUE - 36));
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            current.decrementAndGet();
            exchange.close();
        }
    }

    static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] tone(int samples, double frequency) {
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++) {
            data[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
        }
        return data;
    }

    /** A WAV file: 8 kHz, 8-bit mono. */
    static byte[] wav(int seconds, double frequency) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = tone(seconds * SAMPLE_RATE, frequency);
        out.write(header(data.length));
        out.write(data);
        return out.toByteArray();
    }

    static byte[] header(int dataLength) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return b.array();
    }
}

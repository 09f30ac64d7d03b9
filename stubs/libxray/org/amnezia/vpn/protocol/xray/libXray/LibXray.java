/*
 * Stands in for the native libXray proxy engine (a Go mobile binding), which no registry serves.
 * Called members only. It does not speak vless, reality or hysteria: runXray reads the config,
 * opens every "socks" inbound on loopback as a plain SOCKS5 server that relays each connection
 * straight to its destination with a plain Socket (so the JVM's socksProxyHost setting applies),
 * and opens the API inbound as a minimal cleartext HTTP/2 gRPC server answering
 * RoutingService/OverrideBalancerTarget. The TUN descriptor is only kept: no packet forwarding.
 */
package org.amnezia.vpn.protocol.xray.libXray;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibXray {
    private static final String PATH = "/xray.app.router.command.RoutingService/OverrideBalancerTarget";
    private static final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> targets = new ConcurrentHashMap<>();
    private static final Set<String> balancers = ConcurrentHashMap.newKeySet();
    private static volatile Logger logger;
    private static volatile DialerController dialer;
    private static volatile long tun = -1;
    private static boolean running;

    private LibXray() { }

    public static String initXray(String dir) {
        log("init " + dir);
        return null;
    }

    public static String registerDialerController(DialerController controller) {
        dialer = controller;
        return null;
    }

    public static void setLogger(Logger value) { logger = value; }

    /** Null on success, else the error text. One engine runs at a time, as in one process. */
    public static synchronized String runXray(String assetsPath, String configPath, long memoryLimit) {
        if (running) return "Xray is already running";
        try {
            JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get(configPath)), StandardCharsets.UTF_8));
            targets.clear();
            balancers.clear();
            // The API inbound is the one the routing rule sends to the api tag.
            Set<String> apiInbounds = new HashSet<>();
            JSONObject api = config.optJSONObject("api");
            JSONObject routing = config.optJSONObject("routing");
            JSONArray rules = routing == null ? null : routing.optJSONArray("rules");
            for (int i = 0; rules != null && i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                JSONArray tags = rule.optJSONArray("inboundTag");
                if (api == null || tags == null || !api.optString("tag").equals(rule.optString("outboundTag"))) continue;
                for (int j = 0; j < tags.length(); j++) apiInbounds.add(tags.getString(j));
            }
            JSONArray balancerList = routing == null ? null : routing.optJSONArray("balancers");
            for (int i = 0; balancerList != null && i < balancerList.length(); i++) balancers.add(balancerList.getJSONObject(i).getString("tag"));
            running = true;
            JSONArray inbounds = config.getJSONArray("inbounds");
            for (int i = 0; i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                if ("socks".equals(inbound.optString("protocol"))) listen(inbound, LibXray::socks);
                else if ("dokodemo-door".equals(inbound.optString("protocol")) && apiInbounds.contains(inbound.optString("tag"))) listen(inbound, LibXray::api);
            }
            log("started with " + open.size() + " listeners");
            return null;
        } catch (Exception e) {
            stopXray();
            Logger sink = logger;
            if (sink != null) sink.error("start failed: " + e);
            return "Xray start failed: " + e.getMessage();
        }
    }

    public static synchronized String stopXray() {
        running = false;
        for (Closeable closeable : open) close(closeable);
        log("stopped");
        return null;
    }

    public static String startTun(long fd, int socksPort) {
        tun = fd;
        log("tun " + fd + " -> socks " + socksPort);
        return null;
    }

    public static String stopTun() {
        tun = -1;
        return null;
    }

    /** The target last set for the balancer through the API inbound, or null. Used by tests. */
    public static String balancerTarget(String balancerTag) { return targets.get(balancerTag); }

    private interface Handler { void serve(Socket client) throws IOException; }

    private static void listen(JSONObject inbound, Handler handler) throws IOException, JSONException {
        ServerSocket server = new ServerSocket(inbound.getInt("port"), 50, InetAddress.getByName(inbound.optString("listen", "127.0.0.1")));
        open.add(server);
        daemon(() -> {
            while (!server.isClosed()) {
                Socket client;
                try { client = server.accept(); } catch (IOException e) { break; }
                open.add(client);
                // A connection accepted while stopXray ran is not served.
                if (server.isClosed()) close(client);
                else daemon(() -> {
                    try { handler.serve(client); } catch (Exception e) {
                        log(inbound.optString("tag", "inbound") + ": " + e);
                        close(client);
                    }
                });
            }
            open.remove(server);
        });
    }

    /** SOCKS5 without authentication, CONNECT only, IPv4 / domain / IPv6 destinations. */
    private static void socks(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        if (in.readUnsignedByte() != 5) throw new IOException("not SOCKS5");
        in.readFully(new byte[in.readUnsignedByte()]);
        out.write(new byte[] {5, 0});
        int version = in.readUnsignedByte(), command = in.readUnsignedByte();
        in.readUnsignedByte();
        int type = in.readUnsignedByte();
        byte[] address = new byte[type == 1 ? 4 : type == 4 ? 16 : type == 3 ? in.readUnsignedByte() : 0];
        in.readFully(address);
        int port = in.readUnsignedShort();
        if (version != 5 || command != 1 || address.length == 0) {
            out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
            throw new IOException("unsupported SOCKS request");
        }
        String host = type == 3 ? new String(address, StandardCharsets.US_ASCII) : InetAddress.getByAddress(address).getHostAddress();
        Socket remote = new Socket();
        open.add(remote);
        try {
            remote.connect(new InetSocketAddress(host, port), 10_000);
        } catch (IOException e) {
            out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
            close(remote);
            throw e;
        }
        out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each direction passes its end on as a half close; both sockets close when both ended.
        AtomicInteger ended = new AtomicInteger();
        daemon(() -> pump(remote, client, ended));
        pump(client, remote, ended);
    }

    private static void pump(Socket from, Socket to, AtomicInteger ended) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int count; (count = in.read(buffer)) >= 0; ) out.write(buffer, 0, count);
            to.shutdownOutput();
            if (ended.incrementAndGet() < 2) return;
        } catch (IOException e) {
            // A broken direction ends the whole connection.
        }
        close(from);
        close(to);
    }

    /**
     * Cleartext HTTP/2 with prior knowledge, enough for the app's own unary call: header blocks of
     * literal fields with new names and plain strings, one DATA frame per request.
     */
    private static void api(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        byte[] preface = new byte[24];
        in.readFully(preface);
        if (!new String(preface, StandardCharsets.US_ASCII).equals("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n")) throw new IOException("not HTTP/2");
        frame(out, 4, 0, 0, new byte[0]);
        Map<Integer, String> paths = new HashMap<>();
        // Ends when the client hangs up or says goodbye.
        while (true) {
            int first = in.read();
            if (first < 0) break;
            int length = first << 16 | in.readUnsignedShort();
            int type = in.readUnsignedByte(), flags = in.readUnsignedByte(), stream = in.readInt() & 0x7fffffff;
            byte[] payload = new byte[length];
            in.readFully(payload);
            if (type == 7) break;
            if (type == 4 && (flags & 1) == 0) frame(out, 4, 1, 0, new byte[0]);
            else if (type == 1) paths.put(stream, path(payload));
            else if (type == 0 && (flags & 1) != 0) answer(out, stream, paths.remove(stream), payload);
        }
        close(client);
    }

    private static String path(byte[] block) throws IOException {
        String path = "";
        for (int at = 0; at < block.length; ) {
            if ((block[at++] & 0xef) != 0 || (block[at] & 0x80) != 0 || (block[at] & 0x7f) == 0x7f) throw new IOException("unsupported header encoding");
            String name = new String(block, at + 1, block[at], StandardCharsets.ISO_8859_1);
            at += 1 + block[at];
            if ((block[at] & 0x80) != 0 || (block[at] & 0x7f) == 0x7f) throw new IOException("unsupported header encoding");
            if (name.equals(":path")) path = new String(block, at + 1, block[at], StandardCharsets.ISO_8859_1);
            at += 1 + block[at];
        }
        return path;
    }

    /** Reads the request message (1 = balancerTag, 2 = target) and answers as the engine does. */
    private static void answer(OutputStream out, int stream, String path, byte[] body) throws IOException {
        String balancer = null, target = null;
        for (int at = 5; at + 1 < body.length; ) {
            int field = body[at++] >> 3, size = 0;
            for (int shift = 0; ; shift += 7) {
                size |= (body[at] & 0x7f) << shift;
                if ((body[at++] & 0x80) == 0) break;
            }
            String value = new String(body, at, size, StandardCharsets.UTF_8);
            at += size;
            if (field == 1) balancer = value;
            if (field == 2) target = value;
        }
        // 12 UNIMPLEMENTED for another method; 2 UNKNOWN, the engine's plain error, for an unknown balancer.
        String status = !PATH.equals(path) ? "12" : balancer == null || !balancers.contains(balancer) ? "2" : "0";
        if (status.equals("0")) {
            targets.put(balancer, target == null ? "" : target);
            log("balancer " + balancer + " -> " + target);
        }
        // :status 200 (static index 8), then content-type application/grpc (static name 31).
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        headers.write(0x88);
        headers.write(new byte[] {0x0f, 0x10, 16});
        headers.write("application/grpc".getBytes(StandardCharsets.US_ASCII));
        frame(out, 1, 4, stream, headers.toByteArray());
        if (status.equals("0")) frame(out, 0, 0, stream, new byte[5]);
        // Trailers: grpc-status as a literal with incremental indexing and a new name.
        ByteArrayOutputStream trailers = new ByteArrayOutputStream();
        trailers.write(new byte[] {0x40, 11});
        trailers.write("grpc-status".getBytes(StandardCharsets.US_ASCII));
        trailers.write(status.length());
        trailers.write(status.getBytes(StandardCharsets.US_ASCII));
        frame(out, 1, 5, stream, trailers.toByteArray());
        out.flush();
    }

    private static void frame(OutputStream out, int type, int flags, int stream, byte[] payload) throws IOException {
        byte[] header = {(byte) (payload.length >> 16), (byte) (payload.length >> 8), (byte) payload.length, (byte) type, (byte) flags,
            (byte) (stream >> 24), (byte) (stream >> 16), (byte) (stream >> 8), (byte) stream};
        byte[] frame = Arrays.copyOf(header, header.length + payload.length);
        System.arraycopy(payload, 0, frame, header.length, payload.length);
        synchronized (out) { out.write(frame); }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "libxray-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Closeable closeable) {
        open.remove(closeable);
        try { closeable.close(); } catch (IOException ignored) { }
    }

    private static void log(String line) {
        Logger sink = logger;
        if (sink != null) sink.write(("libXray stand-in: " + line).getBytes(StandardCharsets.UTF_8));
    }
}

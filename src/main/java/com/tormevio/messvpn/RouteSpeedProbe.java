/*
 * Measures download throughput through a local SOCKS proxy by fetching a fixed 64 KiB object over
 * TLS, and caches the bytes-per-second result per key for ten minutes. measure consults the shared
 * cache first; on a miss it opens a proxied socket, arms a deadline on a shared daemon scheduler
 * that calls close, then handshakes, sends an HTTP/1.0 GET, validates the status and headers, and
 * times an exact-length body read. close sets a flag and closes the current socket, so blocked I/O
 * fails and every check throws InterruptedIOException. Because measure always closes on exit, each
 * instance serves one measurement; later calls throw at their first check, even on a cache hit.
 */
package com.tormevio.messvpn;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class RouteSpeedProbe implements Closeable {
    /**
     * Body length the response must declare as Content-Length "65536".
     */
    static final int BYTES = 65536;
    static final long TTL_NANOS = TimeUnit.MINUTES.toNanos(10);
    /**
     * One daemon thread runs all deadlines, so pending alarms do not keep the JVM alive.
     */
    private static final ScheduledThreadPoolExecutor alarms = new ScheduledThreadPoolExecutor(1, r -> {
        Thread thread = new Thread(r, "route-sample-deadline");
        thread.setDaemon(true); return thread;
    });
    static { alarms.setRemoveOnCancelPolicy(true); }
    /**
     * Shared by all instances and guarded by the class monitor. Re-putting an existing key keeps
     * its original position, so eviction follows when a key first entered.
     */
    private static final Map<String, Sample> cache = new LinkedHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicReference<Socket> socket = new AtomicReference<>();

    private static final class Sample { final long at; final long score; Sample(long at, long score) { this.at = at; this.score = score; } }

    /**
     * Returns 0 for a missing or expired entry, so 0 doubles as "no sample". The nanoTime
     * difference stays correct across counter wraparound.
     */
    static synchronized long cached(String key) {
        Sample sample = cache.get(key);
        return sample != null && System.nanoTime() - sample.at < TTL_NANOS ? sample.score : 0;
    }
    static synchronized void invalidate(String key) { cache.remove(key); }
    private static synchronized void remember(String key, long bps) {
        cache.put(key, new Sample(System.nanoTime(), bps));
        while (cache.size() > 64) cache.remove(cache.keySet().iterator().next());
    }

    private void check() throws InterruptedIOException {
        if (closed.get() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Sample cancelled");
    }

    /**
     * timeoutMs bounds the connect, each socket read, and the whole call through the deadline
     * alarm.
     */
    long measure(String key, int port, long timeoutMs) throws IOException {
        check();
        long cached = cached(key);
        if (cached > 0) return cached;
        Socket proxied = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port)));
        socket.set(proxied);
        // Firing close() closes the socket, which aborts a blocked connect, handshake or read.
        ScheduledFuture<?> deadline = alarms.schedule(this::close, timeoutMs, TimeUnit.MILLISECONDS);
        // On any exit the deadline is cancelled and the socket closed, which also marks this
        // instance closed.
        try {
            check();
            // An unresolved address makes the proxy resolve the host name rather than this device.
            proxied.connect(InetSocketAddress.createUnresolved("sample-host.example", 443), (int) timeoutMs);
            proxied.setSoTimeout((int) timeoutMs);
            // With autoClose true, closing the TLS socket also closes the proxied socket beneath
            // it.
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(proxied, "sample-host.example", 443, true);
            try (tls) {
                tls.setSoTimeout((int) timeoutMs); SSLParameters parameters = tls.getSSLParameters();
                // HTTPS endpoint identification makes the handshake verify the certificate's host
                // name.
                parameters.setEndpointIdentificationAlgorithm("HTTPS"); tls.setSSLParameters(parameters); tls.startHandshake();
                // Timing starts after the handshake, so it covers the request, the headers and the
                // body.
                check(); long start = System.nanoTime();
                tls.getOutputStream().write(("GET /vpn/route-sample.bin HTTP/1.0\r\nHost: sample-host.example\r\n" +
                    "Accept-Encoding: identity\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
                tls.getOutputStream().flush(); InputStream in = new BufferedInputStream(tls.getInputStream(), 8192);
                // One counter spans the status line and all headers, limiting them to 16384 bytes
                // together.
                int[] header = {0}; String status = line(in, header);
                if (!status.matches("HTTP/1\\.[01] 200(?: .*)?")) throw new IOException("Sample HTTP status");
                Map<String, String> responseHeaders = new HashMap<>();
                // An empty line ends the headers. Names are lowercased, and a repeated header
                // keeps its last value.
                for (String value; (value = line(in, header)).length() > 0;) {
                    int colon = value.indexOf(':');
                    if (colon > 0) responseHeaders.put(value.substring(0, colon).toLowerCase(Locale.ROOT), value.substring(colon + 1).trim());
                }
                // Rejects any response without exactly 65536 declared bytes, or with a transfer
                // encoding or a non-identity content encoding.
                if (!Integer.toString(BYTES).equals(responseHeaders.get("content-length")) ||
                    responseHeaders.containsKey("transfer-encoding") ||
                    !"identity".equals(responseHeaders.getOrDefault("content-encoding", "identity")))
                    throw new IOException("Sample size/encoding");
                byte[] buffer = new byte[8192];
                for (int read = 0; read < BYTES; ) {
                    // Never reads past the declared body length.
                    check(); int count = in.read(buffer, 0, Math.min(buffer.length, BYTES - read));
                    if (count < 0) throw new EOFException("Incomplete sample");
                    read += count;
                }
                // Bytes per second, with elapsed time floored at one millisecond
                check(); long speed = ((long) BYTES * 1_000_000_000L) / Math.max(1_000_000L, System.nanoTime() - start);
                remember(key, speed); return speed;
            }
        } finally { deadline.cancel(false); close(); }
    }
    private String line(InputStream input, int[] consumed) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (;;) {
            check(); int value = input.read(); if (value < 0) throw new EOFException("Sample headers");
            if (++consumed[0] > 16384) throw new IOException("Sample headers too large");
            // Drops the newline and every CR, so an empty result marks the end of the headers.
            if (value == '\n') return line.toString("US-ASCII").replace("\r", "");
            line.write(value);
        }
    }
    @Override public void close() {
        // getAndSet hands the socket to only one caller, so repeated or concurrent close calls
        // close it once.
        closed.set(true); Socket current = socket.getAndSet(null);
        if (current != null) try { current.close(); } catch (IOException ignored) { }
    }
}

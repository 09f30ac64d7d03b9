/*
 * Keeps a small on-disk diagnostic event log and a last-known connection state in a given
 * directory. record appends allowed events as tab-separated rows, rotating the log into a single
 * previous file once it passes 32 KB, and rewrites a one-line state file for selected events;
 * healthy writes the connected state. snapshot reads both logs back, drops malformed or
 * out-of-window rows, keeps the last 128, and reports the state only while it is fresh. errorCode
 * maps exceptions to the short codes record accepts. Every file operation runs under both a class
 * monitor and a file lock, and any failure is swallowed.
 */
package com.tormevio.messvpn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

final class DiagnosticEvents {
    /**
     * Allowed event names: record silently drops any other name, and snapshot skips rows whose
     * event is not listed here.
     */
    private static final Set<String> EVENTS = new HashSet<>(Arrays.asList("app_started", "connection_attempt", "connected",
        "connection_attempt_failed", "connection_worker_error", "waiting_for_network", "network_returned",
        "physical_network_available", "physical_network_lost", "disconnect_requested", "disconnected", "health_failed",
        "health_recovered_without_reconnect", "reconnect_health_failed", "reconnect_network_changed", "retry_wait",
        "ordinary_routes_exhausted", "hot_switch_rejected", "hot_api_unavailable", "core_cleanup_failed",
        "tun_cleanup_failed", "profile_failed", "permission_missing", "core_exited"));
    /**
     * Allowed error codes: record stores any other value, including null, as an empty field.
     */
    private static final Set<String> CODES = new HashSet<>(Arrays.asList("DNS", "TIMEOUT", "TLS", "CONNECT", "AUTH", "CORE",
        "NETWORK", "HEALTH", "CANCELLED", "UNKNOWN"));

    private interface Work { void run() throws Exception; }

    /**
     * The class monitor serializes threads in this JVM, because overlapping FileLock requests from
     * one process throw OverlappingFileLockException. The file lock serializes other processes. If
     * the directory cannot be created, the work is skipped. Any exception abandons it silently.
     */
    private static synchronized void locked(File root, Work work) {
        try {
            if (!root.isDirectory() && !root.mkdirs()) return;
            // The lock lives in its own file, so renaming the log during rotation never touches
            // the locked file.
            try (RandomAccessFile raf = new RandomAccessFile(new File(root, "remote-events.lock"), "rw");
                 FileLock ignored = raf.getChannel().lock()) {
                work.run();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks the cause chain at most 8 levels deep, which also bounds cyclic chains, and returns
     * the first match. For example, an IOException wrapping a SocketTimeoutException yields
     * TIMEOUT. CORE, NETWORK and HEALTH are never produced here, but record still accepts them.
     */
    static String errorCode(Throwable inputError) {
        Throwable error = inputError;
        for (int depth = 0; error != null && depth < 8; depth++, error = error.getCause()) {
            if (error instanceof UnknownHostException) return "DNS";
            if (error instanceof SocketTimeoutException || error instanceof TimeoutException) return "TIMEOUT";
            if (error instanceof SSLException) return "TLS";
            if (error instanceof ConnectException) return "CONNECT";
            if (error instanceof CancellationException || error instanceof InterruptedException) return "CANCELLED";
            if (error instanceof SecurityException) return "AUTH";
        }
        return "UNKNOWN";
    }

    static void record(File root, String event, String nodeInput, String codeInput) {
        if (!EVENTS.contains(event)) return;
        // Node must be 1 to 40 characters from lowercase letters, digits, underscore or hyphen.
        // "DE-1" is stored as "".
        String node = nodeInput == null || !nodeInput.matches("[a-z0-9_-]{1,40}") ? "" : nodeInput;
        String code = !CODES.contains(codeInput) ? "" : codeInput;
        locked(root, () -> {
            // Epoch seconds, the unit snapshot compares against.
            long now = System.currentTimeMillis() / 1000L;
            File current = new File(root, "remote-events.tsv");
            // Past 32768 bytes the current log replaces the previous one. If the delete or the
            // rename fails, this event is dropped and the state is not updated.
            if (current.length() > 32768L) {
                File previous = new File(root, "remote-events.previous.tsv");
                if ((previous.exists() && !previous.delete()) || !current.renameTo(previous)) return;
            }
            // Appends rows of the form seconds, event, node and code.
            try (Writer out = new OutputStreamWriter(new FileOutputStream(current, true), StandardCharsets.UTF_8)) {
                out.write(now + "\t" + event + "\t" + node + "\t" + code + "\n");
            }
            // Resets the state to unknown. snapshot accepts no such value and so reports its
            // default unknown with statusAt 0.
            if (event.equals("connection_attempt")) {
                writeState(root, now, "unknown");
            }
            if (Arrays.asList("disconnect_requested", "disconnected").contains(event)) {
                writeState(root, now, "disconnected");
                return;
            }
            // These failure events mark the state failed. A later healthy call writes connected
            // again.
            if (Arrays.asList("connection_attempt_failed", "connection_worker_error", "profile_failed",
                "permission_missing", "core_exited", "health_failed", "waiting_for_network").contains(event)) {
                writeState(root, now, "failed");
            }
        });
    }

    /**
     * Overwrites the file with one line that has no trailing newline, so only the latest state
     * survives.
     */
    private static void writeState(File root, long now, String state) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(root, "remote-state.tsv")),
            StandardCharsets.UTF_8)) {
            out.write(now + "\t" + state);
        }
    }

    /**
     * The node argument is ignored; only a fresh connected state is written.
     */
    static void healthy(File root, @SuppressWarnings("unused") String node) {
        locked(root, () -> writeState(root, System.currentTimeMillis() / 1000L, "connected"));
    }

    static Map<String, Object> snapshot(File root) {
        // These defaults are returned unchanged if the directory or lock is unavailable.
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> events = new ArrayList<>();
        result.put("events", events);
        result.put("status", "unknown");
        result.put("statusAt", 0L);
        locked(root, () -> {
            long now = System.currentTimeMillis() / 1000L;
            // The previous file is read first so rows come out oldest to newest and the 128-row
            // cap drops the oldest.
            for (String name : Arrays.asList("remote-events.previous.tsv", "remote-events.tsv")) {
                File file = new File(root, name);
                // Missing files are skipped, as are files larger than 64 KB.
                if (!file.isFile() || file.length() > 65536L) continue;
                try (BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                    StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = input.readLine()) != null) {
                        // The -1 limit keeps trailing empty fields. "100\tconnected\t\t" still
                        // splits into 4 parts.
                        String[] parts = line.split("\t", -1);
                        // Unlike record, an empty node is accepted here because record stores
                        // rejected nodes as empty.
                        if (parts.length != 4 || !EVENTS.contains(parts[1]) || !parts[2].matches("[a-z0-9_-]{0,40}") ||
                            !(parts[3].isEmpty() || CODES.contains(parts[3]))) continue;
                        long timestamp;
                        try { timestamp = Long.parseLong(parts[0]); }
                        catch (NumberFormatException ignored) { continue; }
                        // Keeps rows from the last 172800 seconds (48 hours) up to 300 seconds
                        // ahead of now.
                        if (timestamp < now - 172800L || timestamp > now + 300L) continue;
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("at", timestamp);
                        item.put("event", parts[1]);
                        item.put("node", parts[2]);
                        item.put("code", parts[3]);
                        events.add(item);
                        if (events.size() > 128) events.remove(0);
                    }
                }
            }
            // Files of 100 bytes or more are ignored.
            File stateFile = new File(root, "remote-state.tsv");
            if (stateFile.isFile() && stateFile.length() < 100L) {
                try (BufferedReader state = new BufferedReader(new InputStreamReader(new FileInputStream(stateFile),
                    StandardCharsets.UTF_8))) {
                    String row = state.readLine();
                    if (row == null) return;
                    String[] parts = row.split("\t");
                    if (parts.length == 2) {
                        // A non-numeric timestamp throws out to locked, which swallows it. Events
                        // already gathered stay in the result, but the status stays unknown.
                        long timestamp = Long.parseLong(parts[0]);
                        // A state older than 90 seconds reads back as unknown, so connected
                        // persists only while healthy keeps rewriting it.
                        if (timestamp <= now + 300L && timestamp >= now - 90L &&
                            Arrays.asList("connected", "disconnected", "failed").contains(parts[1])) {
                            result.put("status", parts[1]);
                            result.put("statusAt", timestamp);
                        }
                    }
                }
            }
        });
        return result;
    }
}

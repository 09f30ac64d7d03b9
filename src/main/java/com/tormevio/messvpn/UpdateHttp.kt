/*
 * Sends a GET or POST to one fixed update host over a hand-built HTTPS/1.0 exchange and streams
 * the response body into a caller-supplied stream. `get` checks the URL, picks a socket (SOCKS
 * proxy, VPN network factory or plain), resolves the host on its own thread, connects, wraps the
 * connection in TLS and writes the request by hand. One overall deadline governs every blocking
 * step, and an alarm closes the socket once it passes. Status, headers and size are checked before
 * and while bytes are copied.
 */
package com.tormevio.messvpn

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal object UpdateHttp {
    data class Response(val status: Int, val etag: String, val bytes: Long)
    private const val HOST = "updates.example"
    private const val PORT = 443

    /** A single daemon resolver thread; lookups submitted while it is busy are rejected. */
    private val dns =
        ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            SynchronousQueue(),
            ThreadFactory { Thread(it, "update-dns").apply { isDaemon = true } },
            ThreadPoolExecutor.AbortPolicy()
        )
    /**
     * One daemon timer thread for deadline alarms; removeOnCancelPolicy drops a cancelled alarm
     * from the queue at once, so a finished request leaves no pending task.
     */
    private val alarms = ScheduledThreadPoolExecutor(1) { Thread(it, "update-deadline").apply { isDaemon = true } }.apply { removeOnCancelPolicy = true }

    /**
     * Bounded HTTPS/1.0 fetch whose socket is selected at construction and cannot follow redirects
     * or switch networks. No Android URL/HTTP client is used for update bytes.
     */
    @Throws(IOException::class, URISyntaxException::class)
    fun get(
        url: String,
        out: OutputStream,
        maximum: Long,
        etag: String = "",
        totalMs: Long = 20_000,
        progress: ((Long) -> Unit)? = null,
        cancelled: () -> Boolean = { false },
        post: ByteArray? = null,
        bearer: String = "",
        socksPort: Int? = null
    ): Response {
        val uri = URI(url)
        // Anything but an https URL for HOST without user info or fragment throws
        // IllegalArgumentException before any network work.
        require(uri.scheme == "https" && uri.host == HOST && uri.userInfo == null && uri.fragment == null)
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(totalMs)
        // Turns the time left into a timeout capped at max: with 3,000 ms left, remaining(5_000)
        // gives 3,000; with 30,000 ms left it gives 5,000; at zero or below it throws. The floor
        // of 1 keeps a nearly spent deadline from becoming 0, which socket timeouts treat as
        // infinite.
        fun remaining(max: Int): Int {
            val left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
            if (left <= 0) throw SocketTimeoutException("Update timed out")
            return left.coerceIn(1, max.toLong()).toInt()
        }
        val network = VpnNetwork.current()
        val dnsTask = AtomicReference<Future<InetAddress>?>()
        require(socksPort == null || socksPort in 1..65535)
        val socket = when {
            socksPort != null -> Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("", socksPort)))
            else -> network?.socketFactory?.createSocket() ?: Socket()
        }
        // Closes the socket once the overall deadline passes.
        val guard = alarms.schedule({
            // Cancelling interrupts a lookup still running, and closing the socket makes a blocked
            // connect, handshake or read throw.
            dnsTask.getAndSet(null)?.cancel(true)
            runCatching { socket.close() }
        }, totalMs, TimeUnit.MILLISECONDS)
        try {
            val address = if (socksPort != null) null else try {
                // Uses the VPN network's resolver when one is found, else system DNS, and takes
                // the first address. A busy resolver thread makes submit throw, which the catch
                // below turns into a failed request.
                val resolve = dns.submit<InetAddress> { (network?.getAllByName(HOST) ?: InetAddress.getAllByName(HOST)).first() }
                dnsTask.set(resolve)
                try { resolve.get(remaining(5_000).toLong(), TimeUnit.MILLISECONDS) } finally {
                    dnsTask.compareAndSet(resolve, null)
                    // Cancels even after a timeout, so the single resolver thread is freed for
                    // later lookups.
                    resolve.cancel(true)
                }
            } catch (e: Exception) { InetAddress.getByAddress(ByteArray(0)) }  // an empty address is rejected, so a failed lookup fails the request
            // Through SOCKS the proxy resolves the host name.
            val target = when (address) {
                null -> InetSocketAddress.createUnresolved(HOST, PORT)
                else -> InetSocketAddress(address, PORT)
            }
            socket.connect(target, remaining(8_000))
            val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(socket, HOST, PORT, true) as SSLSocket
            tls.use { ssl ->
                // Verify the server certificate against the requested host name.
                ssl.soTimeout = remaining(15_000)
                ssl.sslParameters = ssl.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                ssl.startHandshake()
                // Raw path and query keep percent-encoding as sent, and an empty path becomes "/",
                // so a query-only URL yields "/?x=1".
                val queryTarget = uri.rawPath.ifEmpty { "/" } + uri.rawQuery?.let { "?$it" }.orEmpty()
                // The etag is sent only when non-empty, under 512 chars and free of CR and LF, so
                // it cannot add header lines.
                val condition = if (etag.isNotEmpty() && etag.length < 512 && '\r' !in etag && '\n' !in etag) "If-None-Match: $etag\r\n" else ""
                // The token must be 40 to 100 letters, digits, underscores or hyphens.
                require(bearer.isEmpty() || bearer.matches(Regex("[A-Za-z0-9_-]{40,100}")))
                val auth = if (bearer.isEmpty()) "" else "Authorization: Bearer $bearer\r\n"
                val method = if (post == null) "GET" else "POST"
                val body = if (post == null) "" else "Content-Type: application/json\r\nContent-Length: ${post.size}\r\n"
                ssl.outputStream.write("$method $queryTarget HTTP/1.0\r\nHost: $HOST\r\nCache-Control: no-cache\r\nAccept-Encoding: identity\r\n$condition$auth${body}Connection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
                post?.let { ssl.outputStream.write(it) }
                ssl.outputStream.flush()
                val input = BufferedInputStream(ssl.inputStream, 64 * 1024)
                var headerBytes = 0
                // Reads one header line byte by byte, renewing the read timeout from the deadline;
                // the 16 KiB cap counts the status line and all headers together, and a trailing
                // CR is stripped.
                fun line(): String {
                    val row = ByteArrayOutputStream()
                    while (true) {
                        ssl.soTimeout = remaining(20_000)
                        val b = input.read()
                        if (b < 0) throw EOFException("Incomplete update headers")
                        headerBytes++
                        if (headerBytes > 16 * 1024) throw IOException("Update headers too large")
                        if (b == '\n'.code) return row.toString("US-ASCII").trimEnd('\r')
                        row.write(b)
                    }
                }
                val statusLine = line()
                // The second space-separated token is the code: "HTTP/1.0 200 OK" yields 200.
                val status = statusLine.split(' ').getOrNull(1)?.toIntOrNull() ?: throw IOException("Invalid update response")
                val headers = LinkedHashMap<String, String>()
                // Names are lowercased; a repeated name keeps its last value, and rows without a
                // colon are skipped.
                while (true) { val row = line(); if (row.isEmpty()) break; val parts = row.split(':', limit = 2); if (parts.size == 2) headers[parts[0].lowercase(Locale.ROOT)] = parts[1].trim() }
                // A 304 returns the server's etag if sent, else the caller's, with zero bytes.
                if (status == 304) return Response(status, headers["etag"] ?: etag, 0)
                // Transfer-Encoding fails too, since the body is read only as raw bytes until
                // close.
                if (status != 200 || headers.containsKey("transfer-encoding")) throw IOException("Update HTTP $status")
                val length = headers["content-length"]?.toLongOrNull()
                if (length != null && (length < 0 || length > maximum)) throw IOException("Invalid update size")
                var copied = 0L
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    if (cancelled()) throw InterruptedIOException("Update cancelled")
                    ssl.soTimeout = remaining(20_000)
                    val count = input.read(buffer)
                    if (count < 0) break
                    copied += count
                    // Checked before writing, so out never gets more than maximum bytes, even
                    // without Content-Length.
                    if (copied > maximum) throw IOException("Update exceeds size limit")
                    out.write(buffer, 0, count)
                    progress?.invoke(copied)
                }
                // With Content-Length a short body fails; without it, whatever arrived before
                // close is accepted.
                if (length != null && length != copied) throw EOFException("Incomplete update download")
                return Response(status, headers["etag"] ?: "", copied)
            }
        } finally { guard.cancel(false); dnsTask.getAndSet(null)?.cancel(true); runCatching { socket.close() } }
    }
}

/*
 * Measures connectivity for the VPN: the TCP connect time to a host, and the exit address an HTTPS
 * endpoint reports, reached directly or through a local SOCKS proxy, along with the time to the
 * first response bytes. Each instance has one overall deadline that starts counting at
 * construction. A shared scheduler calls cancel() when that deadline passes, which closes the
 * tracked socket and interrupts any pending DNS lookup. Every blocking step is bracketed by
 * remaining(), which throws once the request is cancelled or expired and caps each per-step
 * timeout to the time left. Callers close the instance so the alarm is dropped.
 */
package com.tormevio.messvpn

import android.net.Network
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal class HealthRequest(
  timeoutMs: Long,
  private val connectMs: Int = 3_000,
  private val readMs: Int = 4_000,
  private val network: Network? = null,
) : Closeable {
  companion object {
    /**
     * One daemon thread fires the alarms for every instance; removeOnCancelPolicy removes
     * cancelled alarms from the queue, so closed requests don't linger there until their timeout.
     */
    private val deadlines = ScheduledThreadPoolExecutor(1) { task ->
      Thread(task, "vpn-health-deadline").apply { isDaemon = true }
    }.apply { removeOnCancelPolicy = true }

    /**
     * Shared by all instances with no queue: each lookup gets a worker of its own, so lookups that
     * run at the same time never wait for or refuse each other; idle workers end after 60 s.
     */
    private val dns = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue(),
      { task -> Thread(task, "vpn-health-dns").apply { isDaemon = true } },
      ThreadPoolExecutor.AbortPolicy())
  }

  private val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
  private val cancelled = AtomicBoolean()
  /**
   * Holds the open socket so cancel(), which may run on the alarm thread, can close it and unblock
   * a connect or read on the calling thread.
   */
  private val socket = AtomicReference<Socket?>()
  private val lookup = AtomicReference<Future<InetAddress>?>()
  private val alarm = deadlines.schedule(Runnable { cancel() }, timeoutMs, TimeUnit.MILLISECONDS)
  /**
   * Time from sending the GET to the first non-empty read, at least 1 ms; stays null until
   * exitAddress receives data.
   */
  var transferMillis: Long? = null
    private set

  fun cancel() {
    cancelled.set(true)
    lookup.getAndSet(null)?.cancel(true)
    runCatching { socket.getAndSet(null)?.close() }
  }

  override fun close() {
    alarm.cancel(false)
    cancel()
  }

  /**
   * For example, 2500 ms left with a limit of 3000 gives 2500, and 5000 ms left gives 3000. Under
   * 1 ms left truncates to 0 and throws, so a zero (infinite) socket timeout is never returned.
   */
  private fun remaining(limit: Int = Int.MAX_VALUE): Int {
    val value = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
    if (cancelled.get() || value <= 0) throw SocketTimeoutException("Health check cancelled or timed out")
    return value.coerceAtLeast(1L).coerceAtMost(limit.toLong()).toInt()
  }

  /**
   * If cancel() ran before set, it found no socket to close, so the deadline check here closes it
   * instead.
   */
  private fun track(value: Socket) {
    socket.set(value)
    try { remaining() } catch (e: Exception) {
      value.close()
      throw e
    }
  }

  private fun resolve(host: String): InetAddress {
    val parts = host.split('.')
    val numeric = parts.mapNotNull { it.toIntOrNull()?.takeIf { n -> n in 0..255 } }
    if (parts.size == 4 && numeric.size == 4) return InetAddress.getByAddress(numeric.map(Int::toByte).toByteArray())
    // The lookup runs on the pool so the wait can be bounded by the deadline; it uses the bound
    // network when one is given and takes the first address.
    val task = dns.submit(Callable { (network?.getAllByName(host) ?: InetAddress.getAllByName(host)).first() })
    lookup.set(task)
    return try {
      remaining()
      val address = task.get(remaining().toLong(), TimeUnit.MILLISECONDS)
      remaining()
      address
    } finally {
      // compareAndSet clears only this task, and cancel(true) stops a lookup that is still
      // running.
      lookup.compareAndSet(task, null)
      task.cancel(true)
    }
  }

  fun connectMillis(host: String, port: Int): Long {
    val address = resolve(host)
    val socket = (network?.socketFactory?.createSocket() ?: Socket())
    // The result covers only the connect; use closes the socket on success or failure.
    return socket.use {
      track(it)
      val started = System.nanoTime()
      it.connect(InetSocketAddress(address, port), remaining(connectMs))
      remaining()
      ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(0L)
    }
  }

  fun exitAddress(endpoint: String, socksPort: Int? = null): String? {
    transferMillis = null
    val url = URI(endpoint)
    // Anything other than https, or a URI with user info, throws IllegalArgumentException.
    require(url.scheme == "https" && url.userInfo == null)
    val host = checkNotNull(url.host) { "Health endpoint has no host" }
    val port = if (url.port == -1) 443 else url.port
    val socket = if (socksPort == null) network?.socketFactory?.createSocket() ?: Socket()
      else Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort)))
    return socket.use {
      track(it)
      // Through SOCKS the name is left unresolved so the proxy resolves it.
      val address = if (socksPort == null) InetSocketAddress(resolve(host), port) else InetSocketAddress.createUnresolved(host, port)
      it.soTimeout = remaining(readMs)
      it.connect(address, remaining(connectMs))
      val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
      // autoClose is true, so closing the TLS socket also closes the plain one.
      val secure = factory.createSocket(it, host, port, true) as SSLSocket
      secure.use { encrypted ->
        remaining()
        encrypted.soTimeout = remaining(readMs)
        val parameters = encrypted.sslParameters
        // Makes the handshake check the certificate against host.
        parameters.endpointIdentificationAlgorithm = "HTTPS"
        encrypted.sslParameters = parameters
        encrypted.startHandshake()
        remaining()
        val path = buildString {
          append(url.rawPath?.takeIf(String::isNotEmpty) ?: "/")
          url.rawQuery?.let { append('?').append(it) }
        }
        val started = System.nanoTime()
        // HTTP/1.0 with Connection: close makes the server end the stream, so the loop reads to
        // EOF.
        encrypted.outputStream.write("GET $path HTTP/1.0\r\nHost: $host\r\nConnection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
        encrypted.outputStream.flush()
        val response = ByteArrayOutputStream()
        val buffer = ByteArray(2048)
        while (true) {
          encrypted.soTimeout = remaining(readMs)
          val count = encrypted.inputStream.read(buffer)
          if (count < 0) break
          if (count > 0 && transferMillis == null) transferMillis = ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(1L)
          // Caps the response at 16384 bytes.
          if (response.size() + count > 16_384) throw IOException("Health response too large")
          response.write(buffer, 0, count)
        }
        remaining()
        val text = response.toString("US-ASCII")
        val lines = text.lines()
        check(lines.firstOrNull()?.matches(Regex("HTTP/1\\.[01] 200(?: .*)?")) == true) { "Health HTTP response failed" }
        // Keep the blank header separator and everything after it, then drop the separator.
        var inBody = false
        val body = lines.filter { line ->
          if (inBody) true
          else if (line.isEmpty()) {
            inBody = true
            true
          }
          else false
        }.drop(1)
        // Tries the whole body first; otherwise it wraps each trimmed line as ip=... until one
        // parses.
        TunnelHealth.exitAddress(body) ?: body.firstNotNullOfOrNull { TunnelHealth.exitAddress(listOf("ip=${it.trim()}")) }
      }
    }
  }
}

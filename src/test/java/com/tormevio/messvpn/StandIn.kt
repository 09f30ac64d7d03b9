package com.tormevio.messvpn

import java.io.File
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Starts the servers' stand-in (stubs/server/StandInServer.java) once per test JVM, in its own
 * JVM: HTTPS on 127.0.0.1:18443 and the SOCKS relay on 127.0.0.1:18080, which the surefire
 * settings (socksProxyHost/socksProxyPort, jdk.net.hosts.file=target/standin/hosts,
 * javax.net.ssl.trustStore=target/standin/truststore.p12) point the app at. Call start() before
 * the first TLS connection of the JVM, since the trust store is read once.
 */
object StandIn {
    const val HTTPS_PORT = 18443
    const val SOCKS_PORT = 18080
    private val directory = File("target/standin")
    /** Presence and diagnostics requests, one JSON object a line (method, host, path, authorization, body, answer). */
    val requestLog = File(directory, "requests.log")
    private var process: Process? = null

    @Synchronized fun start() {
        if (process != null) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        if (listOf("keystore.p12", "truststore.p12", "hosts").any { !File(directory, it).isFile }) {
            val setup = ProcessBuilder("bash", "stubs/server/setup.sh").redirectErrorStream(true)
            setup.environment()["JAVA_HOME"] = System.getProperty("java.home")
            val run = setup.start()
            val output = run.inputStream.bufferedReader().readText()
            check(run.waitFor() == 0) { "stubs/server/setup.sh failed: $output" }
        }
        // A stand-in already listening (another test JVM's) serves this one too.
        if (runCatching { Socket("127.0.0.1", HTTPS_PORT).close() }.isSuccess) return
        requestLog.delete()
        val started = ProcessBuilder(
            java, "stubs/server/StandInServer.java",
            "--https-port=$HTTPS_PORT",
            "--socks-port=$SOCKS_PORT",
            "--keystore=${File(directory, "keystore.p12").path}",
            "--storepass=changeit",
            "--data=stubs/server/data",
            "--log=${requestLog.path}",
            "--watch-stdin=true"
        ).redirectError(File(directory, "server.err")).start()
        val ready = CountDownLatch(1)
        var listening = false
        Thread({
            // Keeps reading after "ready" so the child never blocks on a full pipe; the end of its
            // output (the child gone) also ends the wait.
            started.inputStream.bufferedReader().forEachLine {
                if (it.trim() == "ready") { listening = true; ready.countDown() }
            }
            ready.countDown()
        }, "stand-in-output").apply { isDaemon = true }.start()
        if (!ready.await(60, TimeUnit.SECONDS) || !listening) {
            started.destroyForcibly()
            error("Stand-in server did not start: " + File(directory, "server.err").readText())
        }
        Runtime.getRuntime().addShutdownHook(Thread {
            started.destroy()
            started.waitFor(5, TimeUnit.SECONDS)
        })
        process = started
    }

    fun requests(): List<JSONObject> =
        if (!requestLog.isFile) emptyList()
        else requestLog.readLines(Charsets.UTF_8).filter { it.isNotBlank() }.map { JSONObject(it) }
}

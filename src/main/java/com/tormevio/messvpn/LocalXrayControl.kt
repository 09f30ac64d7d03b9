package com.tormevio.messvpn

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Switches the running engine's balancer through its loopback API inbound: one unary gRPC call
 * over cleartext HTTP/2 with prior knowledge, on a connection of its own.
 */
internal object LocalXrayControl {
    private const val PATH = "/xray.app.router.command.RoutingService/OverrideBalancerTarget"
    private const val PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n"
    // HPACK Huffman code lengths (RFC 7541 appendix B) of symbols 0..256, each as 'A' + length - 5.
    // The code is canonical, so the lengths alone rebuild it.
    private const val LENGTHS = "ISXXXXXXXTZXXZXXXXXXXXZXXXXXXXXXBFFHIBDGFFDGDBBBAAABBBBBBBCDKBHFIBCCCCCCCCCCCCCCCCCCCCCCDCDIOIJBK" +
        "ABABABBBACCBBBABCBAABCCCCCKGJIXPRPPRRRSRSSSSSTSTTRSTSSSSQRSRSSTRQPRRSSQSRRTQRSSQQRQSRSSPRRRSRRSVVPORSRUVVVWWV" +
        "TUOQVWWVWTQQVVXWWWPTPQRQQSRRUUTTVSVWVVWWWWWXWWWWWVZ"
    private val counts = IntArray(31).also { counts -> LENGTHS.forEach { counts[it - 'A' + 5]++ } }
    // Symbols by code length, then by value: the order canonical codes are given out in.
    private val symbols = (0..256).sortedBy { LENGTHS[it] }

    /** Throws when the engine cannot be reached or does not answer grpc-status 0. */
    fun select(apiPort: Int, balancerTag: String, outboundTag: String) {
        val message = ByteArrayOutputStream().apply { field(1, balancerTag); field(2, outboundTag) }.toByteArray()
        val headers = ByteArrayOutputStream().apply {
            listOf(
                ":method" to "POST",
                ":scheme" to "http",
                ":path" to PATH,
                ":authority" to "127.0.0.1:$apiPort",
                "content-type" to "application/grpc",
                "te" to "trailers",
            ).forEach { (name, value) ->
                // Literal header field without indexing, new name, no Huffman coding.
                write(0)
                string(name)
                string(value)
            }
        }.toByteArray()
        // The gRPC message prefix: not compressed, then the 4-byte length.
        val body = ByteArrayOutputStream().apply { write(0); bigEndian(message.size, 4); write(message) }.toByteArray()
        Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", apiPort), 2_000)
            socket.soTimeout = 2_000
            val output = socket.getOutputStream()
            output.write(PREFACE.toByteArray(Charsets.US_ASCII))
            output.frame(4, 0, 0, ByteArray(0))
            output.frame(1, 4, 1, headers)
            output.frame(0, 1, 1, body)
            output.flush()
            val status = response(DataInputStream(socket.getInputStream()), output)
            if (status != "0") throw IOException("Engine API refused the balancer switch: grpc-status $status")
        }
    }

    /** Reads frames until stream 1 ends and returns its grpc-status, or null when none came. */
    private fun response(input: DataInputStream, output: OutputStream): String? {
        val table = mutableListOf<Pair<String, String>>()
        val block = ByteArrayOutputStream()
        var status: String? = null
        var ending = false
        while (true) {
            val length = input.readUnsignedByte() shl 16 or input.readUnsignedShort()
            val type = input.readUnsignedByte()
            val flags = input.readUnsignedByte()
            val stream = input.readInt() and 0x7fffffff
            val payload = ByteArray(length).also(input::readFully)
            when {
                type == 4 && flags and 1 == 0 -> output.apply { frame(4, 1, 0, ByteArray(0)); flush() }
                type == 7 -> throw IOException("Engine API closed the connection")
                stream != 1 -> Unit
                type == 3 -> throw IOException("Engine API reset the call")
                type == 0 && flags and 1 != 0 -> return status
                type == 1 || type == 9 -> {
                    var start = 0
                    var end = length
                    if (type == 1) {
                        // Padding length and priority fields come before the header block.
                        if (flags and 8 != 0) { start = 1; end -= payload[0].toInt() and 0xff }
                        if (flags and 0x20 != 0) start += 5
                        ending = flags and 1 != 0
                    }
                    block.write(payload, start, end - start)
                    if (flags and 4 != 0) {
                        decode(block.toByteArray(), table).forEach { (name, value) -> if (name == "grpc-status") status = value }
                        block.reset()
                        if (ending) return status
                    }
                }
            }
        }
    }

    /**
     * Decodes one HPACK header block. Static table entries decode with an empty name (grpc-status
     * is not among them); the dynamic table is never evicted, as one call stays far below its size.
     */
    private fun decode(block: ByteArray, table: MutableList<Pair<String, String>>): List<Pair<String, String>> {
        var position = 0
        fun next() = block[position++].toInt() and 0xff
        fun integer(first: Int, bits: Int): Int {
            val mask = (1 shl bits) - 1
            var value = first and mask
            if (value < mask) return value
            var shift = 0
            do {
                val byte = next()
                value += (byte and 0x7f) shl shift
                shift += 7
            } while (byte and 0x80 != 0)
            return value
        }
        fun string(): String {
            val first = next()
            val bytes = block.copyOfRange(position, position + integer(first, 7)).also { position += it.size }
            return if (first and 0x80 != 0) huffman(bytes) else String(bytes, Charsets.ISO_8859_1)
        }
        fun entry(index: Int) = if (index > 61) table[index - 62] else "" to ""
        val headers = mutableListOf<Pair<String, String>>()
        while (position < block.size) {
            val first = next()
            when {
                first and 0x80 != 0 -> headers += entry(integer(first, 7))
                first and 0x40 != 0 -> integer(first, 6).let { index ->
                    val header = (if (index == 0) string() else entry(index).first) to string()
                    table.add(0, header)
                    headers += header
                }
                // A dynamic table size update carries no header.
                first and 0x20 != 0 -> integer(first, 5)
                else -> integer(first, 4).let { index -> headers += (if (index == 0) string() else entry(index).first) to string() }
            }
        }
        return headers
    }

    /** Canonical Huffman decoding; the trailing padding never completes a code and is dropped. */
    private fun huffman(bytes: ByteArray) = buildString {
        var code = 0
        var first = 0
        var index = 0
        var length = 0
        for (bit in 0 until bytes.size * 8) {
            code = code or (bytes[bit shr 3].toInt() shr (7 - (bit and 7)) and 1)
            val count = counts[++length]
            if (code - count < first) {
                append(symbols[index + code - first].toChar())
                code = 0; first = 0; index = 0; length = 0
            } else {
                index += count
                first = (first + count) shl 1
                code = code shl 1
            }
        }
    }

    private fun ByteArrayOutputStream.varint(value: Int) {
        var rest = value
        while (rest >= 0x80) { write(rest and 0x7f or 0x80); rest = rest ushr 7 }
        write(rest)
    }

    /** An HPACK string literal: 7-bit prefix length, Huffman bit clear. */
    private fun ByteArrayOutputStream.string(value: String) {
        val bytes = value.toByteArray(Charsets.ISO_8859_1)
        if (bytes.size < 0x7f) write(bytes.size) else { write(0x7f); varint(bytes.size - 0x7f) }
        write(bytes)
    }

    /** A protobuf length-delimited field. */
    private fun ByteArrayOutputStream.field(number: Int, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        write(number shl 3 or 2)
        varint(bytes.size)
        write(bytes)
    }

    private fun ByteArrayOutputStream.bigEndian(value: Int, size: Int) = (size - 1 downTo 0).forEach { write(value ushr (8 * it)) }

    private fun OutputStream.frame(type: Int, flags: Int, stream: Int, payload: ByteArray) {
        write(ByteArrayOutputStream().apply {
            bigEndian(payload.size, 3)
            write(type)
            write(flags)
            bigEndian(stream, 4)
            write(payload)
        }.toByteArray())
    }
}

// Stand-in for the radio API server, which can't be had here. Written from its callers (ApiService,
// ApiHelperImpl, MainRepository, MediaPlayerService): it reads its stations from a data file
// (stubs/stations.json), keeps the set of stations reported broken, serves a placeholder logo per
// station and each station's stream as a PCM WAV tone with ICY now-playing titles. It answers by
// path, whatever host the request names, so the JVM's http.proxyHost/http.proxyPort point the app
// at it. GET /admin/removeStation/{id} takes a station out of its list while it runs.
package radioapi

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

class RadioApiStub(dataFile: File = File("stubs/stations.json")) {

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val appId = data["appId"].asInt
    private val versionId = data["versionId"].asInt
    private val stations = data["stations"].asJsonArray.map { it.asJsonObject }.toMutableList()
    private val broken = mutableSetOf<Int>()
    private lateinit var server: ServerSocket
    private lateinit var executor: ExecutorService

    val port: Int get() = server.localPort

    fun start(port: Int = 0): RadioApiStub {
        server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        executor = Executors.newCachedThreadPool { Thread(it, "radio-api-stub").apply { isDaemon = true } }
        executor.execute {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                executor.execute { serve(socket) }
            }
        }
        return this
    }

    fun stop() {
        server.close()
        executor.shutdownNow()
    }

    /** One request a connection: HTTP/1.1 with absolute (proxy) or origin request targets. */
    private fun serve(socket: Socket) = socket.use {
        try {
            val input = socket.getInputStream().buffered()
            val target = readLine(input)?.split(' ')?.getOrNull(1) ?: return
            val headers = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            handle(URI(target).path, headers, BufferedOutputStream(socket.getOutputStream()))
        } catch (e: IOException) {
            // the client went away, as a player does when it stops a stream
        }
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            when (val c = input.read()) {
                -1 -> return if (line.isEmpty()) null else line.toString()
                '\n'.code -> return line.toString().trimEnd('\r')
                else -> line.append(c.toChar())
            }
        }
    }

    private fun respond(out: OutputStream, status: String, headers: Map<String, String>, body: ByteArray? = null) {
        val head = StringBuilder("HTTP/1.1 $status\r\nConnection: close\r\n")
        headers.forEach { (name, value) -> head.append("$name: $value\r\n") }
        body?.let { head.append("Content-Length: ${it.size}\r\n") }
        out.write(head.append("\r\n").toString().toByteArray())
        body?.let { out.write(it) }
        out.flush()
    }

    private fun notFound(out: OutputStream) = respond(out, "404 Not Found", emptyMap(), ByteArray(0))

    private fun handle(path: String, headers: Map<String, String>, out: OutputStream) {
        val parts = path.trim('/').split('/')
        val call = parts.indexOf("applications").takeIf { it >= 0 }?.let { parts.subList(it + 1, parts.size) }
        when {
            call != null -> sendJson(out, api(call))
            path.contains("/img/uploads/event/") -> sendLogo(out, path.substringAfterLast('/'))
            path.startsWith("/streams/") -> sendStream(out, path, headers["icy-metadata"] == "1")
            parts.size == 3 && parts[0] == "admin" && parts[1] == "removeStation" ->
                sendJson(out, synchronized(this) {
                    answer(stations.removeIf { it["id"].asInt == parts[2].toIntOrNull() }, "removed")
                })
            else -> notFound(out)
        }
    }

    private fun api(call: List<String>): JsonObject = synchronized(this) {
        val name = call.firstOrNull()
        val ids = call.drop(1).map { it.toIntOrNull() }
        val knownApp = ids.size == 2 && ids[0] == appId && ids[1] == versionId
        val station = stations.firstOrNull { ids.size == 1 && it["id"].asInt == ids[0] }
        when (name) {
            "getStations" -> answer(knownApp, "stations", stations.filter { it["id"].asInt !in broken })
            "getNotWorkingStations" -> answer(knownApp, "broken stations", stations.filter { it["id"].asInt in broken })
            "reportBrokenLinks" -> {
                station?.let { broken += it["id"].asInt }
                answer(station != null, "reported")
            }
            "updateWorkingStationStatus" -> {
                station?.let { broken -= it["id"].asInt }
                answer(station != null, "updated")
            }
            else -> answer(false, "unknown call")
        }
    }

    private fun answer(success: Boolean, message: String, items: List<JsonObject> = emptyList()) = JsonObject().apply {
        addProperty("success", success.toString())
        addProperty("message", if (success) message else "not found")
        add("items", Gson().toJsonTree(if (success) items else emptyList()))
    }

    private fun sendJson(out: OutputStream, body: JsonObject) =
        respond(out, "200 OK", mapOf("Content-Type" to "application/json"), body.toString().toByteArray())

    /** A solid circle in a colour of the station's own, as a PNG. */
    private fun sendLogo(out: OutputStream, image: String) {
        val station = synchronized(this) { stations.firstOrNull { it["i"].asString == image } }
            ?: return notFound(out)
        val logo = BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB)
        logo.createGraphics().apply {
            color = Color.getHSBColor(station["id"].asInt * 0.137f % 1f, 0.7f, 0.9f)
            fillOval(0, 0, 96, 96)
            dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(logo, "png", it) }.toByteArray()
        respond(out, "200 OK", mapOf("Content-Type" to "image/png"), png)
    }

    /**
     * An endless-looking PCM WAV (8 kHz, 16 bit, mono) tone of the station's own pitch. When the
     * request asks for ICY metadata, a StreamTitle block follows every META_INT bytes of audio.
     */
    private fun sendStream(out: OutputStream, path: String, icy: Boolean) {
        val station = synchronized(this) { stations.firstOrNull { URI(it["u"].asString).path == path } }
            ?: return notFound(out)
        val name = station["n"].asString
        val pitch = 220.0 + 40 * station["id"].asInt
        respond(out, "200 OK", mapOf("Content-Type" to "audio/wav") + if (icy) mapOf("icy-metaint" to "$META_INT") else emptyMap())
        val stream = IcyOutput(out, icy)
        stream.write(wavHeader())
        var sample = 0L
        while (sample < SAMPLE_RATE * STREAM_SECONDS) {
            val chunk = ByteArray(SAMPLE_RATE / 10 * 2)
            for (i in chunk.indices step 2) {
                val value = (sin(2 * PI * pitch * sample++ / SAMPLE_RATE) * 6000).toInt()
                chunk[i] = value.toByte()
                chunk[i + 1] = (value shr 8).toByte()
            }
            stream.title = "$name, ${pitch.toInt()} Hz tone, minute ${sample / SAMPLE_RATE / 60 + 1}"
            stream.write(chunk)
        }
    }

    private class IcyOutput(private val out: OutputStream, private val icy: Boolean) {
        var title = ""
        private var untilMeta = META_INT

        fun write(bytes: ByteArray) {
            if (!icy) return out.write(bytes)
            var offset = 0
            while (offset < bytes.size) {
                val length = minOf(untilMeta, bytes.size - offset)
                out.write(bytes, offset, length)
                offset += length
                untilMeta -= length
                if (untilMeta == 0) {
                    val text = "StreamTitle='${title.replace("'", "")}';".toByteArray()
                    val blocks = (text.size + 15) / 16
                    out.write(blocks)
                    out.write(text.copyOf(blocks * 16))
                    untilMeta = META_INT
                }
            }
        }
    }

    private fun wavHeader(): ByteArray {
        val dataSize = SAMPLE_RATE * STREAM_SECONDS * 2
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE)
            .putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(dataSize)
        return header.array()
    }

    companion object {
        const val SAMPLE_RATE = 8000
        const val STREAM_SECONDS = 3600
        const val META_INT = 16000
    }
}

/*
 * Stand-in for the GitHub release server that TrackCatalog reads (not the real service): an HTTPS
 * server on 127.0.0.1 with the self-signed key stubs/release.p12. GET
 * /repos/{owner}/{repo}/releases/tags/{tag} answers a release whose "assets" list the files of one
 * folder (name, size, browser_download_url), and each file is served at its download address, with
 * byte ranges for the player's seeks. A file removed from the folder answers 404.
 */
package pl.dorrizo.player.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class ReleaseServer(private val folder: File, keyFile: File = File("stubs/release.p12")) : AutoCloseable {
    private val password = "changeit".toCharArray()
    private val keyStore = KeyStore.getInstance("PKCS12").apply { keyFile.inputStream().use { load(it, password) } }
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor = Executors.newCachedThreadPool()
    private val base get() = "https://127.0.0.1:${server.address.port}"
    val releaseUrl get() = "$base/repos/example-owner/traktor-mix-library/releases/tags/v1"

    init {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/repos/") { exchange -> answer(exchange) { release(exchange) } }
        server.createContext("/download/") { exchange -> answer(exchange) { download(exchange) } }
        server.executor = executor
        server.start()
    }

    /** A client socket factory that trusts this server's key. */
    fun trustingSocketFactory(): SSLSocketFactory {
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory
    }

    private fun answer(exchange: HttpExchange, handle: () -> Unit) {
        try {
            handle()
        } catch (exception: Exception) {
            runCatching { exchange.sendResponseHeaders(500, -1) }
        } finally {
            exchange.close()
        }
    }

    private fun release(exchange: HttpExchange) {
        // Owner, repo and tag go unchecked: any path of this shape lists the same folder, whereas
        // GitHub answers 404 for an unknown release.
        if (!exchange.requestURI.path.matches(Regex("/repos/[^/]+/[^/]+/releases/tags/[^/]+"))) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        // Only assets with name, size and browser_download_url are sent, whereas GitHub's release
        // JSON has more fields, such as tag_name.
        val assets = JSONArray()
        folder.listFiles { file -> file.isFile }.orEmpty().forEach { file ->
            assets.put(
                JSONObject()
                    .put("name", file.name)
                    .put("size", file.length())
                    .put("browser_download_url", "$base/download/" + URLEncoder.encode(file.name, "UTF-8").replace("+", "%20")),
            )
        }
        send(exchange, 200, "application/json", JSONObject().put("assets", assets).toString().toByteArray())
    }

    private fun download(exchange: HttpExchange) {
        val file = File(folder, exchange.requestURI.path.removePrefix("/download/"))
        if (!file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val bytes = file.readBytes()
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        // Only bytes=from- and bytes=from-to are honoured; a suffix or multi-part range gets the
        // whole file with 200.
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) }
            ?: return send(exchange, 200, "audio/mpeg", bytes)
        val from = range.groupValues[1].toInt()
        val to = (range.groupValues[2].toIntOrNull() ?: bytes.lastIndex).coerceAtMost(bytes.lastIndex)
        if (from > to) {
            exchange.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        exchange.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        send(exchange, 206, "audio/mpeg", bytes.copyOfRange(from, to + 1))
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }
}

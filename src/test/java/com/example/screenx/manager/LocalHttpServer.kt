package com.example.screenx.manager

import com.example.screenx.manager.update.AppUpdateConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.rules.ExternalResource

/**
 * An HTTP server on 127.0.0.1 for the update check: [routes] maps a path to its status and body (unknown
 * paths answer 404), given the server's base address. The app's manifest setting points at [MANIFEST].
 */
class LocalHttpServer(private val routes: (base: String) -> Map<String, Pair<Int, String>>) : ExternalResource() {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var previous: String? = null
    val base get() = "http://127.0.0.1:${server.address.port}"

    override fun before() {
        server.createContext("/") { exchange ->
            val (status, body) = routes(base)[exchange.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        previous = System.setProperty(AppUpdateConfig.MANIFEST_URL_PROPERTY, base + MANIFEST)
    }

    override fun after() {
        server.stop(0)
        previous?.let { System.setProperty(AppUpdateConfig.MANIFEST_URL_PROPERTY, it) }
    }

    companion object {
        const val MANIFEST = "/tvx-manager-update.json"

        fun manifest(versionCode: Int, apkUrl: String) =
            """{"versionCode": $versionCode, "versionName": "1.8", "apkUrl": "$apkUrl", "releaseNotes": " Popravci "}"""
    }
}

// Stand-in for the app's release host (version.json for VersionCheckerUtil): an HTTP server on
// 127.0.0.1 (ephemeral port) that serves the version document it is given. Point the app at it
// with System property VersionCheckerUtil.UPDATE_URL_PROPERTY = url.
package com.welberen.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class UpdateServer(
    latestVersionCode: Int,
    latestVersionName: String,
    isForceUpdate: Boolean = false,
    downloadUrl: String = "http://127.0.0.1/download",
    releaseNotes: String = ""
) : AutoCloseable {

    private val document = Gson().toJson(mapOf(
        "latestVersionCode" to latestVersionCode,
        "latestVersionName" to latestVersionName,
        "isForceUpdate" to isForceUpdate,
        "downloadUrl" to downloadUrl,
        "releaseNotes" to releaseNotes
    )).toByteArray()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/version.json") { ex ->
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, document.size.toLong())
            ex.responseBody.use { it.write(document) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/api/version.json"

    override fun close() = server.stop(0)
}

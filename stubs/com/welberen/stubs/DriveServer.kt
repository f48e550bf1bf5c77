// Stand-in for Google's Drive v3 server: an HTTP server on 127.0.0.1 (ephemeral port) that keeps
// files and folders in memory for the calls GoogleDriveServiceHelper makes through the real Drive
// client: about.get (storageQuota), files.list (q, orderBy), files.create (folder, resumable
// upload), files.update (resumable upload of new content) and files.get (metadata, alt=media with
// Range). Point the app at it with System property GoogleDriveServiceFactory.ROOT_URL_PROPERTY =
// rootUrl. Requests without a Bearer token get 401.
package com.welberen.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.zip.GZIPInputStream

class DriveServer(private val quotaLimit: Long = 15_000_000_000L) : AutoCloseable {

    class Item(val id: String, var name: String, val mimeType: String, val parents: List<String>,
               var content: ByteArray = ByteArray(0), var modifiedTime: Long = System.currentTimeMillis())

    private class Upload(val fileId: String?, val metadata: JsonObject, val mimeType: String?, var data: ByteArray = ByteArray(0))

    val files = LinkedHashMap<String, Item>()
    private val uploads = HashMap<String, Upload>()
    private var nextId = 1
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val rootUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            synchronized(this) {
                try { handle(ex) } catch (e: RuntimeException) { error(ex, 400, e.message ?: "Bad request") }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
        // The client gzips the JSON bodies it sends.
        val body = ex.requestBody.let { if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it }.readBytes()
        // Only the Bearer prefix is checked and any token passes, whereas Drive answers 401 to a
        // token it does not accept.
        if (ex.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            return error(ex, 401, "Login Required")
        }
        val fileId = path.substringAfter("/files/", "").ifEmpty { null }
        when {
            path == "/drive/v3/about" && method == "GET" -> json(ex, 200, mapOf("storageQuota" to mapOf(
                "limit" to quotaLimit.toString(), "usage" to files.values.sumOf { it.content.size.toLong() }.toString())))
            path == "/drive/v3/files" && method == "GET" -> {
                val matches = files.values.filter { QueryFilter(query["q"] ?: "trashed = false").matches(it) }
                    .let { list -> if (query["orderBy"]?.startsWith("modifiedTime desc") == true) list.sortedByDescending { it.modifiedTime } else list }
                // All matches come back in one response with no nextPageToken, whereas Drive pages
                // its list results. Any orderBy other than modifiedTime desc leaves insertion
                // order.
                json(ex, 200, mapOf("files" to matches.map(::describe)))
            }
            path == "/drive/v3/files" && method == "POST" -> json(ex, 200, describe(create(parse(body), null, ByteArray(0))))
            path.startsWith("/upload/drive/v3/files") && query["upload_id"] != null -> receiveChunk(ex, method, query["upload_id"]!!, body)
            path.startsWith("/upload/drive/v3/files") && query["uploadType"] == "resumable" && method in listOf("POST", "PATCH") -> {
                if (fileId != null && fileId !in files) return error(ex, 404, "File not found: $fileId")
                val uploadId = "u${nextId++}"
                uploads[uploadId] = Upload(fileId, parse(body), ex.requestHeaders.getFirst("X-Upload-Content-Type"))
                ex.responseHeaders.add("Location", "${rootUrl}upload/drive/v3/files?uploadType=resumable&upload_id=$uploadId")
                ex.sendResponseHeaders(200, -1)
                ex.close()
            }
            fileId != null && method == "GET" -> {
                val item = files[fileId] ?: return error(ex, 404, "File not found: $fileId")
                if (query["alt"] == "media") sendMedia(ex, item.content) else json(ex, 200, describe(item))
            }
            else -> error(ex, 400, "Unsupported: $method $path")
        }
    }

    private fun receiveChunk(ex: HttpExchange, method: String, uploadId: String, body: ByteArray) {
        val upload = uploads[uploadId] ?: return error(ex, 404, "No upload session $uploadId")
        if (method != "PUT") return error(ex, 400, "Upload chunks are PUT")
        upload.data += body
        // Content-Range: bytes first-last/total (or bytes */total when the chunk is empty)
        val total = ex.requestHeaders.getFirst("Content-Range")?.substringAfter("/")?.toLongOrNull()
        if (total != null && upload.data.size < total) {
            ex.responseHeaders.add("Range", "bytes=0-${upload.data.size - 1}")
            ex.sendResponseHeaders(308, -1)
            return ex.close()
        }
        uploads.remove(uploadId)
        val item = upload.fileId?.let { files[it] }
        if (item != null) {
            upload.metadata.get("name")?.let { item.name = it.asString }
            item.content = upload.data
            item.modifiedTime = System.currentTimeMillis()
            json(ex, 200, describe(item))
        } else {
            json(ex, 200, describe(create(upload.metadata, upload.mimeType, upload.data)))
        }
    }

    private fun create(metadata: JsonObject, mediaType: String?, content: ByteArray): Item {
        val id = "f${nextId++}"
        val item = Item(id, metadata.get("name")?.asString ?: "Untitled",
            metadata.get("mimeType")?.asString ?: mediaType ?: "application/octet-stream",
            metadata.getAsJsonArray("parents")?.map { it.asString } ?: listOf("root"), content)
        files[id] = item
        return item
    }

    /**
     * Every field is always sent, whatever the request's fields parameter says. Drive v3 honours
     * fields and, without it, returns only a few such as id, name and mimeType.
     */
    private fun describe(item: Item) = mapOf("kind" to "drive#file", "id" to item.id, "name" to item.name,
        "mimeType" to item.mimeType, "parents" to item.parents, "size" to item.content.size.toString(),
        "modifiedTime" to Instant.ofEpochMilli(item.modifiedTime).toString())

    private fun sendMedia(ex: HttpExchange, content: ByteArray) {
        // Range: bytes=first-last, as the client's MediaHttpDownloader asks in chunks
        val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
        if (range == null || content.isEmpty()) {
            ex.sendResponseHeaders(200, if (content.isEmpty()) -1 else content.size.toLong())
            ex.responseBody.use { it.write(content) }
            return
        }
        val first = range[0].toInt()
        val last = minOf(range.getOrNull(1)?.toIntOrNull() ?: Int.MAX_VALUE, content.size - 1)
        ex.responseHeaders.add("Content-Range", "bytes $first-$last/${content.size}")
        ex.sendResponseHeaders(206, (last - first + 1).toLong())
        ex.responseBody.use { it.write(content, first, last - first + 1) }
    }

    private fun parse(body: ByteArray): JsonObject =
        if (body.isEmpty()) JsonObject() else gson.fromJson(String(body, Charsets.UTF_8), JsonObject::class.java)

    private fun json(ex: HttpExchange, status: Int, value: Any) {
        val bytes = gson.toJson(value).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(ex: HttpExchange, status: Int, message: String) =
        json(ex, status, mapOf("error" to mapOf("code" to status, "message" to message)))

    /**
     * Drive's search grammar as far as the helper writes it: terms `name = '…'`, `name contains '…'`,
     * `mimeType = '…'`, `trashed = false`, `'…' in parents`, joined by and / or, in parentheses.
     */
    private class QueryFilter(q: String) {
        private val tokens = Regex("""'(?:\\.|[^'\\])*'|\(|\)|!=|=|[A-Za-z]+""").findAll(q).map { it.value }.toList()
        private var pos = 0

        fun matches(item: Item): Boolean { pos = 0; return or(item) }

        private fun or(item: Item): Boolean {
            var result = and(item)
            while (tokens.getOrNull(pos) == "or") { pos++; result = and(item) or result }
            return result
        }

        private fun and(item: Item): Boolean {
            var result = term(item)
            while (tokens.getOrNull(pos) == "and") { pos++; result = term(item) and result }
            return result
        }

        private fun term(item: Item): Boolean {
            val first = tokens[pos++]
            if (first == "(") return or(item).also { pos++ }
            if (first == "not") return !term(item)
            val op = tokens[pos++]
            val value = tokens[pos++]
            if (op == "in") return unquote(first) in item.parents
            // Nothing here is ever trashed, so trashed = false matches every item and trashed =
            // true matches none.
            val actual = when (first) {
                "name" -> item.name
                "mimeType" -> item.mimeType
                "trashed" -> "false"
                else -> throw IllegalArgumentException("Unsupported query field $first")
            }
            val expected = unquote(value)
            return when (op) {
                "=" -> actual == expected
                "!=" -> actual != expected
                "contains" -> actual.contains(expected)
                else -> throw IllegalArgumentException("Unsupported operator $op")
            }
        }

        private fun unquote(token: String) =
            if (token.startsWith("'")) token.substring(1, token.length - 1).replace(Regex("""\\(.)"""), "$1") else token
    }
}

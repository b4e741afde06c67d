// Stand-in for the object-store server the app syncs with (that server cannot be had here); see StandInServer.
package com.torvinix.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Stand-in for the object-store server the app talks to over Retrofit: a small HTTP server on
 * 127.0.0.1, serving at the root, routing paths case-insensitively, computing every answer from an
 * [ObjectStore] loaded from a plain data file. Only the routes the app calls are served.
 *
 * In a test: `val server = StandInServer.start()` (a free port), `server.url` is the address to
 * save as the app's endpoint, `server.stop()` at the end. By itself:
 * `java -Dport=8080 [-Ddata=file.json] ... com.torvinix.server.StandInServer` (or the port as the
 * first argument).
 */
class StandInServer private constructor(val store: ObjectStore, port: Int) {

    private val search = Search(store)
    private val gson = GsonBuilder().serializeNulls().create()
    private val executor: ExecutorService = Executors.newCachedThreadPool { Thread(it, "stand-in server").apply { isDaemon = true } }
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 50).apply {
        createContext("/") { exchange -> handle(exchange) }
        executor = this@StandInServer.executor
        start()
    }

    val port: Int get() = http.address.port

    /** "METHOD /path -> code" of every request answered, in order (what a test may check the app sent). */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** The address the app takes as its endpoint: no path, ending in "/". */
    val url: String get() = "http://127.0.0.1:$port/"

    private var stopped = false

    /** Closes the port (the app then finds no server there); a second call does nothing. */
    @Synchronized
    fun stop() {
        if (stopped) return
        stopped = true
        http.stop(0)
        executor.shutdownNow()
    }

    private class HttpError(val code: Int, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            val raw = exchange.requestBody.readBytes()
            val answer = synchronized(store) { route(exchange, raw) }
            200 to answer
        } catch (e: HttpError) {
            e.code to JsonObject().apply { addProperty("error", e.message) }
        } catch (e: Exception) {
            400 to JsonObject().apply { addProperty("error", e.toString()) }
        }
        requests.add("${exchange.requestMethod} ${exchange.requestURI.path} -> $code")
        if (body is ByteArray) {
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            return
        }
        val bytes = gson.toJson(body as JsonElement).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The answer: a JsonElement, or a ByteArray for file contents (their Content-Type set here). */
    private fun route(exchange: HttpExchange, raw: ByteArray): Any {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val lower = path.map { it.lowercase() }
        val query = params(exchange.requestURI.rawQuery)

        if (method == "POST" && lower == listOf("connect", "token")) return token(exchange, params(String(raw, Charsets.UTF_8)))
        val user = store.userOf(exchange.requestHeaders.getFirst("Authorization")) ?: throw HttpError(401, "unauthorized")
        fun body(): JsonElement = JsonParser.parseString(String(raw, Charsets.UTF_8))
        fun obj(id: String) = store.objects[id] ?: throw HttpError(404, "no object $id")
        fun skipTake(list: List<JsonElement>): JsonObject = JsonObject().apply {
            val skip = query["skip"]?.toInt() ?: 0
            val take = query["take"]?.toInt() ?: Int.MAX_VALUE
            add("Result", JsonArray().also { a -> list.drop(skip).take(take).forEach(a::add) })
            addProperty("Total", list.size)
        }

        return when {
            method == "GET" && lower == listOf("api", "security", "users") ->
                if (!user.admin) throw HttpError(403, "access denied")
                else JsonArray().also { a -> store.users.forEach { u -> a.add(JsonObject().apply { addProperty("UserName", u.login); addProperty("IsAdmin", u.admin) }) } }

            method == "GET" && lower == listOf("api", "structure", "entities") ->
                JsonArray().also { a -> store.entities.values.forEach(a::add) }

            method == "POST" && lower == listOf("api", "objects", "search") ->
                skipTake(search.matches(body().asJsonObject).map { o ->
                    JsonObject().apply { add("Object", store.objectInfo(o)); store.parentInfo(o)?.let { add("Parent", it) } }
                })

            method == "POST" && lower == listOf("api", "objects") -> {
                val json = body().asJsonObject
                val parent = query["parent"]?.also { obj(it) }
                store.objectInfo(store.create(json["Name"].asString, json["Entity"].asJsonObject["Id"].asString, parent, json.getAsJsonObject("Attributes")))
            }

            lower.size == 3 && lower[0] == "api" && lower[1] == "objects" -> when (method) {
                "GET" -> store.objectInfo(obj(path[2]))
                "DELETE" -> { obj(path[2]); store.delete(path[2]); JsonObject() }
                else -> throw HttpError(405, "$method not allowed")
            }

            method == "PUT" && lower.size == 4 && lower[1] == "objects" && lower[3] == "attributes" -> {
                val target = obj(path[2])
                body().asJsonArray.forEach { a -> store.setAttribute(target, a.asJsonObject["Id"].asString, a.asJsonObject) }
                store.touch(target)
                JsonObject()
            }

            lower.size >= 4 && lower[1] == "objects" && lower[3] == "collections" -> collections(method, obj(path[2]), path.getOrNull(4), query, ::body, ::skipTake)

            method == "POST" && lower.size == 4 && lower[1] == "objects" && lower[3] == "refcollections" -> {
                val owner = obj(path[2])
                val target = obj(query["targets"] ?: throw HttpError(400, "no targets"))
                val attrId = query["attributeId"] ?: throw HttpError(400, "no attributeId")
                val items = owner.collections.getOrPut(attrId) { mutableListOf() }
                if (target.id !in items) items.add(target.id)
                if (attrId !in owner.attributes) store.setAttribute(owner, attrId, JsonObject().apply { addProperty("Type", 10) })
                store.touch(owner)
                JsonObject()
            }

            // Both children routes (with and without the trailing slash): a full ObjectInfo plus HasChildren.
            // An id the store doesn't hold has no children (the upload asks for those of folders it has yet to send).
            method == "GET" && lower.size == 4 && lower[1] == "objects" && lower[3] == "children" ->
                JsonArray().also { a ->
                    store.children(path[2]).forEach { c ->
                        a.add(store.objectInfo(c).apply { addProperty("HasChildren", store.children(c.id).isNotEmpty()) })
                    }
                }

            method == "POST" && lower == listOf("api", "content") -> upload(exchange, raw)

            method == "GET" && lower.size == 3 && lower[1] == "content" -> {
                val file = store.files[path[2]] ?: throw HttpError(404, "no file ${path[2]}")
                exchange.responseHeaders.add("Content-Type", file.info["MediaType"].asString)
                file.bytes
            }

            // 3D model elements that have object links (Condition Type 11, Operator 7).
            method == "POST" && lower == listOf("api", "models", "search", "elements") -> {
                val conditions = body().asJsonObject.getAsJsonArray("Conditions")?.map { it.asJsonObject } ?: emptyList()
                val ids = store.elementLinks.filter { (_, links) ->
                    conditions.all { c ->
                        if (c["Type"].asInt != 11) throw HttpError(400, "condition type ${c["Type"]} is not supported")
                        when (c["Operator"].asInt) { 7 -> links.isNotEmpty(); else -> throw HttpError(400, "operator not supported") }
                    }
                }.keys
                JsonArray().apply { if (ids.isNotEmpty()) add(JsonObject().apply { add("Ids", JsonArray().also { a -> ids.forEach(a::add) }) }) }
            }

            method == "POST" && lower == listOf("api", "models", "elements", "links") ->
                JsonArray().also { a ->
                    body().asJsonArray.map { it.asInt }.filter { it in store.elementLinks }.forEach { id ->
                        a.add(JsonObject().apply {
                            addProperty("Id", id)
                            add("Links", JsonArray().also { l -> store.elementLinks.getValue(id).forEach { o -> l.add(JsonObject().apply { addProperty("Id", o) }) } })
                        })
                    }
                }

            else -> throw HttpError(404, "no route $method ${exchange.requestURI.path}")
        }
    }

    /** Password grant: the client's basic credentials and the form's user and password, checked against the store. */
    private fun token(exchange: HttpExchange, form: Map<String, String>): JsonElement {
        if (!store.checkClient(exchange.requestHeaders.getFirst("Authorization"))) throw HttpError(401, "invalid_client")
        if (form["grant_type"] != "password") throw HttpError(400, "unsupported_grant_type")
        val token = store.issueToken(form["username"] ?: "", form["password"] ?: "") ?: throw HttpError(400, "invalid_grant")
        return JsonObject().apply {
            addProperty("access_token", token)
            addProperty("token_type", "Bearer")
            addProperty("expires_in", 3600)
        }
    }

    private fun collections(
        method: String,
        owner: ObjectStore.StoredObject,
        itemId: String?,
        query: Map<String, String>,
        body: () -> JsonElement,
        skipTake: (List<JsonElement>) -> JsonObject
    ): JsonElement = when (method) {
        "GET" -> {
            val attrId = query["attributeId"] ?: throw HttpError(400, "no attributeId")
            skipTake(owner.collections[attrId].orEmpty().mapNotNull { store.objects[it] }.map { o ->
                JsonObject().apply {
                    addProperty("Id", itemId(owner.id, attrId, o.id))
                    add("Object", store.objectInfo(o))
                    store.parentInfo(o)?.let { add("Parent", it) }
                }
            })
        }
        // A new object, made a child of the owner, with the body's attributes, appended to the collection.
        "POST" -> {
            val attrId = query["attributeId"] ?: throw HttpError(400, "no attributeId")
            val json = body().asJsonObject
            val created = store.create(json["Name"].asString, json["Entity"].asJsonObject["Id"].asString, owner.id, json.getAsJsonObject("Attributes"))
            owner.collections.getOrPut(attrId) { mutableListOf() }.add(created.id)
            if (attrId !in owner.attributes) store.setAttribute(owner, attrId, JsonObject().apply { addProperty("Type", 9) })
            store.touch(owner)
            JsonObject().apply { add("Object", store.objectInfo(created)); addProperty("Id", itemId(owner.id, attrId, created.id)) }
        }
        // Removing an item of an object collection removes its object; a reference item only leaves the list.
        "DELETE" -> {
            val id = itemId ?: throw HttpError(405, "no item")
            val entry = owner.collections.entries.firstOrNull { e -> e.value.any { itemId(owner.id, e.key, it) == id } }
                ?: throw HttpError(404, "no item $id")
            val objectId = entry.value.first { itemId(owner.id, entry.key, it) == id }
            entry.value.remove(objectId)
            if (owner.attributes[entry.key]?.get("Type")?.asInt == 9) store.delete(objectId)
            store.touch(owner)
            JsonObject()
        }
        else -> throw HttpError(405, "$method not allowed")
    }

    /** An item's id: one per owner, attribute and object, the same on every call (an object may stand in several collections). */
    private fun itemId(ownerId: String, attrId: String, objectId: String) =
        UUID.nameUUIDFromBytes("$ownerId/$attrId/$objectId".toByteArray()).toString()

    /** multipart/form-data with one part "upload": stored under a new id, answered with its MediaInfo. */
    private fun upload(exchange: HttpExchange, raw: ByteArray): JsonElement {
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() } ?: throw HttpError(400, "no boundary")
        val text = String(raw, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { it.contains("name=\"upload\"") } ?: throw HttpError(400, "no part upload")
        val headers = part.substringBefore("\r\n\r\n")
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: "file"
        val mediaType = Regex("(?i)Content-Type:\\s*(\\S+)").find(headers)?.groupValues?.get(1) ?: "application/octet-stream"
        val id = UUID.randomUUID().toString()
        val info = JsonObject().apply {
            addProperty("MediaType", mediaType)
            addProperty("Extension", fileName.substringAfterLast('.', ""))
            addProperty("Hash", MessageDigest.getInstance("MD5").digest(content).joinToString("") { "%02x".format(it) })
            addProperty("Version", 1)
            addProperty("Size", content.size.toLong())
            addProperty("Id", id)
            addProperty("Name", fileName.substringBeforeLast('.'))
        }
        store.files[id] = ObjectStore.StoredFile(info, content)
        return info
    }

    private fun params(text: String?): Map<String, String> =
        text?.split('&')?.filter { it.isNotEmpty() }?.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        } ?: emptyMap()

    companion object {
        const val DATA = "server-data.json"

        /** Starts on [port] (0 = a free one) with the store loaded from [data] (a classpath resource or a file). */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, data: String = DATA): StandInServer = StandInServer(ObjectStore.load(data), port)

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: System.getProperty("port")?.toInt() ?: 8080
            val server = start(port, System.getProperty("data") ?: DATA)
            println("Object-store stand-in at ${server.url} (data: ${System.getProperty("data") ?: DATA})")
            Thread.currentThread().join()
        }
    }
}

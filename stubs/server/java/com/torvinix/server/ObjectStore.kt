// Stand-in for the object-store server the app syncs with (that server cannot be had here); see StandInServer.
package com.torvinix.server

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID

/**
 * Stand-in for the object-store server (its data side): entities (classes with attribute
 * declarations), objects with attributes, parents and collections, uploaded files, the server's
 * user accounts and the client credentials of the token endpoint. Loaded from a plain JSON data file
 * (see server-data.json); every answer of [StandInServer] is computed from what is held here.
 */
class ObjectStore(data: JsonObject) {

    class StoredObject(
        val id: String,
        var name: String,
        val entityId: String,
        var parentId: String?,
        /** AttributeInfo JSON as stored, by attribute id; type 9/10 ones keep their items in [collections]. */
        val attributes: LinkedHashMap<String, JsonObject> = LinkedHashMap(),
        /** Collection attribute id to the ids of the objects it holds (item id = object id). */
        val collections: LinkedHashMap<String, MutableList<String>> = LinkedHashMap(),
        var modified: String = "",
        var version: String = ""
    )

    class StoredFile(val info: JsonObject, val bytes: ByteArray)

    class User(val login: String, val password: String, val admin: Boolean)

    val clientId: String
    val clientSecret: String
    val users: List<User>
    /** ModelPattern JSON by entity id, in file order. */
    val entities = LinkedHashMap<String, JsonObject>()
    val objects = LinkedHashMap<String, StoredObject>()
    val files = HashMap<String, StoredFile>()
    /** 3D model elements: element id to the ids of the objects linked to it. */
    val elementLinks = LinkedHashMap<Int, List<String>>()
    private val tokens = HashMap<String, User>()
    private var lastTime = LocalDateTime.MIN

    init {
        val client = data.getAsJsonObject("client")
        clientId = client["id"].asString
        clientSecret = client["secret"].asString
        users = data.getAsJsonArray("users").map { it.asJsonObject }
            .map { User(it["login"].asString, it["password"].asString, it["admin"]?.asBoolean ?: false) }
        data.getAsJsonArray("entities").forEach { addEntity(it.asJsonObject) }
        val now = now()
        data.getAsJsonArray("objects").forEach { element ->
            val json = element.asJsonObject
            val obj = StoredObject(json["Id"].asString, json["Name"].asString, json["Entity"].asString, json.str("Parent"))
            obj.modified = now
            obj.version = now
            json.getAsJsonObject("Attributes")?.entrySet()?.forEach { (attrId, attr) ->
                setAttribute(obj, attrId, attr.asJsonObject)
            }
            objects[obj.id] = obj
        }
        data.getAsJsonArray("modelElements")?.forEach { element ->
            val json = element.asJsonObject
            elementLinks[json["Id"].asInt] = json.getAsJsonArray("Links").map { it.asString }
        }
    }

    /** The data file declares an entity's attributes as {"id": {"Type": t, "Name": n}}; the app reads ModelPattern. */
    private fun addEntity(json: JsonObject) {
        val id = json["Id"].asString
        val pattern = JsonObject()
        pattern.addProperty("Id", id)
        pattern.addProperty("Name", json["Name"].asString)
        val parentId = json.str("Parent")
        pattern.addProperty("Level", parentId?.let { (entities[it]?.get("Level")?.asInt ?: 0) + 1 } ?: 0)
        pattern.addProperty("Icon", json.str("Icon") ?: "")
        if (parentId != null) {
            pattern.add("Parent", JsonObject().apply {
                addProperty("Id", parentId)
                add("Entity", entityInfo(parentId))
            })
        }
        val attributes = JsonObject()
        json.getAsJsonObject("Attributes")?.entrySet()?.forEach { (attrId, attr) ->
            attributes.add(attrId, JsonObject().apply {
                addProperty("Id", attrId)
                addProperty("Type", attr.asJsonObject["Type"].asInt)
                addProperty("Name", attr.asJsonObject["Name"].asString)
                add("Constraints", attr.asJsonObject["Constraints"] ?: JsonArray())
            })
        }
        pattern.add("Attributes", attributes)
        entities[id] = pattern
    }

    fun entityInfo(entityId: String): JsonObject = JsonObject().apply {
        addProperty("Id", entityId)
        addProperty("Name", entities[entityId]?.get("Name")?.asString ?: "")
    }

    /** "Now" in one ISO format, strictly later than the last one handed out, so every write is seen as newer. */
    @Synchronized
    fun now(): String {
        val clock = LocalDateTime.now()
        var time = clock.withNano(clock.nano / 1_000_000 * 1_000_000)
        if (!time.isAfter(lastTime)) time = lastTime.plusNanos(1_000_000)
        lastTime = time
        return time.format(TIME_FORMAT)
    }

    fun touch(obj: StoredObject) {
        obj.modified = now()
        obj.version = obj.modified
    }

    // ---- accounts ----

    fun checkClient(basicHeader: String?): Boolean {
        val expected = "Basic " + Base64.getEncoder().encodeToString("$clientId:$clientSecret".toByteArray())
        return basicHeader?.trim() == expected
    }

    @Synchronized
    fun issueToken(login: String, password: String): String? {
        val user = users.firstOrNull { it.login == login && it.password == password } ?: return null
        return UUID.randomUUID().toString().replace("-", "").also { tokens[it] = user }
    }

    /** The user a "Bearer <token>" header was issued to, or null. */
    @Synchronized
    fun userOf(authorization: String?): User? {
        val parts = authorization?.trim()?.split(" ") ?: return null
        if (parts.size != 2 || !parts[0].equals("Bearer", true)) return null
        return tokens[parts[1]]
    }

    // ---- objects ----

    /** Stores an AttributeInfo; a type 9/10 attribute's Value, if it is a list of object ids, becomes its items. */
    fun setAttribute(obj: StoredObject, attrId: String, attr: JsonObject) {
        val type = attr["Type"].asInt
        val stored = JsonObject()
        stored.addProperty("Id", attrId)
        val declared = entities[obj.entityId]?.getAsJsonObject("Attributes")?.getAsJsonObject(attrId)
        val name = attr.str("Name")?.takeIf { it != "forvalidation" }
        stored.addProperty("Name", name ?: declared?.get("Name")?.asString ?: obj.attributes[attrId]?.str("Name") ?: "")
        stored.addProperty("Type", type)
        val value = attr["Value"]
        if (type == 9 || type == 10) {
            val items = obj.collections.getOrPut(attrId) { mutableListOf() }
            if (value is JsonArray && value.all { it.isJsonPrimitive }) {
                items.clear()
                value.forEach { items.add(it.asString) }
            }
        } else if (value != null && value !is JsonNull) {
            stored.add("Value", value)
        }
        stored.addProperty("Updated", attr["Updated"]?.asBoolean ?: false)
        obj.attributes[attrId] = stored
    }

    fun create(name: String, entityId: String, parentId: String?, attributes: JsonObject?): StoredObject {
        val obj = StoredObject(UUID.randomUUID().toString(), name, entityId, parentId)
        attributes?.entrySet()?.forEach { (attrId, attr) -> setAttribute(obj, attrId, attr.asJsonObject) }
        touch(obj)
        objects[obj.id] = obj
        return obj
    }

    /** Removes an object, its descendants and every collection item pointing at them. */
    fun delete(id: String) {
        val gone = objects.values.filter { it.id == id || isDescendant(it, id) }.map { it.id }.toSet()
        gone.forEach { objects.remove(it) }
        objects.values.forEach { obj -> obj.collections.values.forEach { it.removeAll(gone) } }
    }

    fun isDescendant(obj: StoredObject, ancestorId: String): Boolean {
        var parent = obj.parentId
        val seen = HashSet<String>()
        while (parent != null && seen.add(parent)) {
            if (parent == ancestorId) return true
            parent = objects[parent]?.parentId
        }
        return false
    }

    fun children(id: String): List<StoredObject> = objects.values.filter { it.parentId == id }

    /** ObjectInfo JSON; collection attributes are listed (without a Value) so the app fetches their items. */
    fun objectInfo(obj: StoredObject): JsonObject = JsonObject().apply {
        addProperty("Id", obj.id)
        addProperty("Name", obj.name)
        add("Entity", entityInfo(obj.entityId))
        add("Attributes", JsonObject().also { attrs -> obj.attributes.forEach { (id, attr) -> attrs.add(id, attr.deepCopy()) } })
        addProperty("VersionTimestamp", obj.version)
        addProperty("ModificationDate", obj.modified)
        add("ModelLinks", JsonArray())
        obj.parentId?.let { addProperty("parentId", it) }
    }

    fun parentInfo(obj: StoredObject): JsonObject? {
        val parent = objects[obj.parentId ?: return null] ?: return null
        return JsonObject().apply {
            addProperty("Id", parent.id)
            add("Entity", entityInfo(parent.entityId))
        }
    }

    /** The object [attrId] of [obj] refers to: the Id of a type 8 value, or the items of a collection. */
    fun referenced(obj: StoredObject, attrId: String): List<String> {
        obj.collections[attrId]?.let { return it }
        val value = obj.attributes[attrId]?.get("Value")
        return if (value is JsonObject && value.has("Id")) listOf(value["Id"].asString) else emptyList()
    }

    companion object {
        val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")

        fun load(resource: String): ObjectStore {
            val stream = ObjectStore::class.java.classLoader.getResourceAsStream(resource)
                ?: java.io.File(resource).takeIf { it.exists() }?.inputStream()
                ?: error("no data file $resource")
            return ObjectStore(stream.reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject })
        }

        fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
    }
}

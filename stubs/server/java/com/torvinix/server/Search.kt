// Stand-in for the object-store server the app syncs with (that server cannot be had here); see StandInServer.
package com.torvinix.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.torvinix.server.ObjectStore.Companion.str
import com.torvinix.server.ObjectStore.StoredObject
import java.time.LocalDateTime

/**
 * Stand-in for the object-store server's search: evaluates an ApiSearchFilter ("Filters",
 * "Conditions") against the objects of an [ObjectStore].
 *
 * Filters: Type 5 = the object's entity is one of the values (the type 5 filters are ORed),
 * Type 4 = the object lies under the object Value; different filter types are ANDed.
 * Conditions: Type 1 on the attribute "Attribute" with the SearchOperator codes the app sends
 * (1 Equal, 4 Less, 7 Has, 8 NotHas, 12 ContainsObject, 13 NotContainsObject); Type 15 (Equal)
 * on the object's own Id. Consecutive conditions of one "Group" form a parenthesised unit;
 * members and units are joined by their "Logic" (1 OR, otherwise AND).
 */
class Search(private val store: ObjectStore) {

    fun matches(filter: JsonObject): List<StoredObject> {
        val filters = filter.getAsJsonArray("Filters")?.map { it.asJsonObject } ?: emptyList()
        val conditions = filter.getAsJsonArray("Conditions")?.map { it.asJsonObject } ?: emptyList()
        val byType = filters.groupBy { it["Type"].asInt }
        return store.objects.values.filter { obj ->
            byType.all { (type, group) -> group.any { passesFilter(obj, type, it["Value"].asString) } } &&
                all(obj, conditions)
        }
    }

    private fun passesFilter(obj: StoredObject, type: Int, value: String): Boolean = when (type) {
        5 -> obj.entityId.equals(value, true)
        4 -> store.isDescendant(obj, value)
        else -> throw IllegalArgumentException("filter type $type is not supported")
    }

    /** Units of consecutive same-Group conditions, folded left to right with each joiner's Logic. */
    private fun all(obj: StoredObject, conditions: List<JsonObject>): Boolean {
        val units = mutableListOf<MutableList<JsonObject>>()
        conditions.forEach { c ->
            val group = c.str("Group")
            val last = units.lastOrNull()
            if (group != null && last != null && last.first().str("Group") == group) last.add(c) else units.add(mutableListOf(c))
        }
        fun fold(items: List<JsonObject>, eval: (JsonObject) -> Boolean): Boolean =
            items.drop(1).fold(eval(items.first())) { acc, c -> if (c["Logic"]?.asInt == 1) acc || eval(c) else acc && eval(c) }
        if (units.isEmpty()) return true
        return units.drop(1).fold(fold(units.first()) { condition(obj, it) }) { acc, unit ->
            val value = fold(unit) { condition(obj, it) }
            if (unit.first()["Logic"]?.asInt == 1) acc || value else acc && value
        }
    }

    private fun condition(obj: StoredObject, c: JsonObject): Boolean {
        val operator = c["Operator"].asInt
        val value = c.str("Value")
        return when (c["Type"].asInt) {
            15 -> when (operator) {
                1 -> obj.id.equals(value, true)
                else -> throw IllegalArgumentException("operator $operator on an object id is not supported")
            }
            1 -> attributeCondition(obj, c["Attribute"].asString, operator, value, c.getAsJsonArray("Conditions")?.map { it.asJsonObject })
            else -> throw IllegalArgumentException("condition type ${c["Type"]} is not supported")
        }
    }

    private fun attributeCondition(obj: StoredObject, attrId: String, operator: Int, value: String?, nested: List<JsonObject>?): Boolean {
        val attr = obj.attributes[attrId]
        val stored: JsonElement? = attr?.get("Value")
        val refs = store.referenced(obj, attrId)
        return when (operator) {
            1 -> equal(stored, refs, value)
            4 -> (compare(stored, value) ?: return false) < 0
            7 -> refs.isNotEmpty() || (stored != null && !stored.isJsonNull)
            8 -> refs.isEmpty() && (stored == null || stored.isJsonNull)
            12 -> refs.any { id -> store.objects[id]?.let { nested.isNullOrEmpty() || all(it, nested) } == true }
            13 -> refs.none { id -> store.objects[id]?.let { nested.isNullOrEmpty() || all(it, nested) } == true }
            else -> throw IllegalArgumentException("operator $operator is not supported")
        }
    }

    private fun equal(stored: JsonElement?, refs: List<String>, value: String?): Boolean {
        if (refs.isNotEmpty()) return refs.any { it.equals(value, true) }
        if (stored == null || stored.isJsonNull) return value == null
        return compare(stored, value) == 0
    }

    private fun text(stored: JsonElement?): String? =
        stored?.takeIf { it.isJsonPrimitive }?.asString

    /** Numbers by value, ISO date-times as date-times, anything else as text. */
    private fun compare(stored: JsonElement?, value: String?): Int? {
        val left = text(stored) ?: return null
        if (value == null) return null
        left.toBigDecimalOrNull()?.let { l -> value.toBigDecimalOrNull()?.let { return l.compareTo(it) } }
        dateTime(left)?.let { l -> dateTime(value)?.let { return l.compareTo(it) } }
        return left.compareTo(value)
    }

    private fun dateTime(text: String): LocalDateTime? =
        DATE_TIME.find(text)?.takeIf { it.range.first == 0 }?.value?.let {
            runCatching { LocalDateTime.parse(if (it.length == 10) "${it}T00:00" else it) }.getOrNull()
        }

    companion object {
        private val DATE_TIME = Regex("""\d{4}-\d{2}-\d{2}(T\d{2}:\d{2}(:\d{2}(\.\d{1,9})?)?)?""")
    }
}

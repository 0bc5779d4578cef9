package com.brarezo.ucprepeat

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The ucp-repeat/1 protocol: dictionaries, definitions and command packets, all plain JSON.
 */
object Protocol {
    val actions = setOf("echo", "arithmetic", "note_save", "cache_get", "template", "ai_prompt")
    private val fields = setOf("id", "revision", "name", "description", "aliases", "weight", "enabled", "cacheable", "policy", "params", "action", "template")
    private val types = mapOf<String, (Any) -> Boolean>("string" to { it is String }, "number" to { it is Number }, "integer" to { it is Int || it is Long }, "boolean" to { it is Boolean })

    fun parse(text: String) = JSONObject(text)
    fun keys(obj: JSONObject) = obj.keys().asSequence().toSet()
    fun uuid(s: String) = s.matches(Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"))

    /** Sorted keys and no spaces, so equal content always gives equal text. */
    fun canonical(value: Any?): String = when (value) {
        is JSONObject -> keys(value).sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.get(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        is Number -> JSONObject.numberToString(value)
        else -> value.toString()
    }
    fun digest(json: JSONObject) = MessageDigest.getInstance("SHA-256").digest(canonical(json).toByteArray()).joinToString("") { "%02x".format(it) }

    fun dictionary(db: JSONObject): JSONObject {
        require(keys(db) == setOf("protocol", "definitions") && db.get("protocol") == "ucp-repeat/1" && db.get("definitions") is JSONArray) { "Not a ucp-repeat/1 dictionary" }
        val ids = HashSet<String>()
        definitions(db).forEach { require(ids.add(definition(it).getString("id"))) { "Duplicate definition id" } }
        return db
    }
    fun definitions(db: JSONObject) = db.getJSONArray("definitions").let { a -> (0 until a.length()).map { a.get(it) as? JSONObject ?: throw IllegalArgumentException("Definition must be an object") } }

    private fun definition(d: JSONObject): JSONObject {
        require(keys(d) == fields) { "Definition fields must be exactly: ${fields.joinToString()}" }
        fun check(ok: Boolean, field: String) = require(ok) { "Invalid $field" }
        check(d.get("id").let { it is String && uuid(it) }, "id")
        check(d.get("revision").let { it is Int && it >= 1 }, "revision")
        check(d.get("name").let { it is String && it.isNotBlank() }, "name")
        listOf("description", "template").forEach { check(d.get(it) is String, it) }
        check(d.get("aliases").let { a -> a is JSONArray && (0 until a.length()).all { a.get(it) is String } }, "aliases")
        check(d.get("weight").let { it is Int && it in 100..2000 }, "weight")
        listOf("enabled", "cacheable").forEach { check(d.get(it) is Boolean, it) }
        check(d.get("policy") in setOf("confirm", "local"), "policy")
        check(d.get("params").let { p -> p is JSONObject && keys(p).all { p.get(it) in types } }, "params")
        require(d.get("action") in actions) { "Unknown action" }
        return d
    }
    private fun checkParams(d: JSONObject, params: JSONObject): JSONObject {
        val schema = d.getJSONObject("params")
        require(keys(params) == keys(schema)) { "Parameters must be exactly: ${keys(schema).sorted().joinToString()}" }
        keys(schema).forEach { require(types.getValue(schema.getString(it))(params.get(it))) { "Parameter $it must be ${schema.getString(it)}" } }
        return params
    }

    /** The full form carries the whole definition; the compact one its id and digest only. */
    fun packet(definition: JSONObject, params: JSONObject, compact: Boolean): JSONObject {
        val p = JSONObject().put("protocol", "ucp-repeat/1").put("type", "command").put("params", checkParams(definition(definition), params))
        return if (compact) p.put("id", definition.getString("id")).put("digest", digest(definition)) else p.put("definition", definition)
    }
    fun unpack(packet: JSONObject, db: JSONObject): Pair<JSONObject, JSONObject> {
        val compact = packet.has("digest")
        require(keys(packet) == setOf("protocol", "type", "params") + if (compact) setOf("id", "digest") else setOf("definition")) { "Not a command packet" }
        require(packet.get("protocol") == "ucp-repeat/1" && packet.get("type") == "command") { "Not a ucp-repeat/1 command" }
        val d = if (compact) definitions(db).find { it.get("id") == packet.get("id") && digest(it) == packet.get("digest") } ?: throw IllegalArgumentException("Compact packet requires the matching dictionary definition") else definition(packet.getJSONObject("definition"))
        return d to checkParams(d, packet.getJSONObject("params"))
    }

    fun expand(template: String, params: JSONObject) = Regex("\\{(\\w+)\\}").replace(template) { m -> params.opt(m.groupValues[1])?.toString() ?: throw IllegalArgumentException("No parameter for {${m.groupValues[1]}}") }

    /** Enabled definitions whose name or an alias matches the phrase, scored by weight, best first. */
    fun rank(db: JSONObject, phrase: String): List<Pair<Int, JSONObject>> {
        val p = phrase.trim().lowercase()
        if (p.isEmpty()) return emptyList()
        return definitions(db).filter { it.getBoolean("enabled") }.map { d ->
            val terms = listOf(d.getString("name")) + d.getJSONArray("aliases").let { a -> (0 until a.length()).map(a::getString) }
            d.getInt("weight") * terms.map(String::lowercase).maxOf { t -> when { t == p -> 3; p.startsWith("$t ") || t.startsWith(p) -> 2; t in p || p in t -> 1; else -> 0 } } to d
        }.filter { it.first > 0 }.sortedByDescending { it.first }
    }
    fun match(db: JSONObject, phrase: String) = rank(db, phrase).firstOrNull()?.second ?: throw IllegalArgumentException("No command matches this phrase")
}

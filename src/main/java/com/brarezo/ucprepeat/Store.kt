/*
 * Keeps a JSON dictionary of action definitions in app storage, and keeps request, cache and
 * history tables in SQLite. Every dictionary change goes through writeDictionary, which saves the
 * file and then drops cache rows for definitions that are no longer active. execute validates a
 * request and requires its packet's definition to match an installed, enabled one. It then records
 * the request ID as pending, runs the action or returns a saved output, and finally marks the
 * request done and appends the result to history. Synchronized methods serialize dictionary access
 * and execution on one instance.
 */
package com.brarezo.ucprepeat

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Schema version 1; onUpgrade throws, so raising the version makes opening the database fail.
 */
class Store(context: Context) : SQLiteOpenHelper(context, "ucp.sqlite", null, 1) {
    private val dictionaryFile = File(context.filesDir, "dictionary.json")
    /**
     * Created up front so note_save's createNewFile has a directory to write into.
     */
    private val notesDir = File(context.filesDir, "notes").apply { mkdirs() }
    // Seed the dictionary from the bundled asset on first run.
    init { if (!dictionaryFile.exists()) dictionaryFile.writeText(context.assets.open("dictionary.json").bufferedReader().use { it.readText() }) }
    override fun onCreate(db: SQLiteDatabase) {
        // digest holds the whole request's digest, and result holds the canonical result JSON once
        // status becomes done.
        db.execSQL("CREATE TABLE requests(id TEXT PRIMARY KEY,digest TEXT NOT NULL,status TEXT NOT NULL,result TEXT)")
        db.execSQL("CREATE TABLE cache(key TEXT PRIMARY KEY,definition_digest TEXT NOT NULL,output TEXT NOT NULL)")
        db.execSQL("CREATE TABLE history(seq INTEGER PRIMARY KEY AUTOINCREMENT,result TEXT NOT NULL)")
    }
    /**
     * There is no upgrade path: any version above 1 throws here.
     */
    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) = error("No migration defined")

    @Synchronized
    fun dictionary(): JSONObject = Protocol.dictionary(Protocol.parse(dictionaryFile.readText()))
    @Synchronized
    fun install(imported: JSONObject) {
        // Called only to validate the import; its return value is discarded.
        Protocol.dictionary(imported)
        // The merged map keeps installed definitions, replaces those whose id matches an import,
        // and appends new ids. For example, installed revision 3 plus a changed import at revision
        // 3 throws, while the same import at revision 4 replaces it.
        val current = Protocol.definitions(dictionary()).associateBy { it.getString("id") }.toMutableMap()
        // A changed definition must carry a higher revision than the installed one.
        Protocol.definitions(imported).forEach { d -> val old = current[d.getString("id")]; if (old != null && Protocol.digest(old) != Protocol.digest(d) && d.getInt("revision") <= old.getInt("revision")) throw IllegalArgumentException("Edits must increase revision"); current[d.getString("id")] = d }
        // The whole merged set is rewritten, so nothing from the import is kept if any definition
        // fails the revision check.
        writeDictionary(JSONObject().put("protocol", "ucp-repeat/1").put("definitions", JSONArray().also { a -> current.values.forEach { a.put(it) } }))
    }
    @Synchronized
    fun delete(id: String) = writeDictionary(JSONObject().put("protocol", "ucp-repeat/1").put("definitions", JSONArray(Protocol.definitions(dictionary()).filter { it.getString("id") != id })))
    private fun writeDictionary(db: JSONObject) {
        Protocol.dictionary(db)
        // Writing to a temporary file and then renaming it keeps the old dictionary intact if the
        // write fails; a false return from renameTo throws.
        val temp = File(dictionaryFile.parentFile, "dictionary.tmp")
        temp.writeText(Protocol.canonical(db))
        require(temp.renameTo(dictionaryFile)) { "Cannot save dictionary" }
        // Drop cached outputs whose definition is no longer installed and enabled.
        val active = Protocol.definitions(db).filter { it.getBoolean("enabled") }.map(Protocol::digest).toSet()
        writableDatabase.rawQuery("SELECT key,definition_digest FROM cache", null).use { c -> val remove = ArrayList<String>(); while (c.moveToNext()) if (c.getString(1) !in active) remove += c.getString(0); remove.forEach { writableDatabase.delete("cache", "key=?", arrayOf(it)) } }
    }

    /**
     * Newest first, capped at 200 rows.
     */
    fun history(): List<JSONObject> = readableDatabase.rawQuery("SELECT result FROM history ORDER BY seq DESC LIMIT 200", null).use { c -> buildList { while (c.moveToNext()) add(Protocol.parse(c.getString(0))) } }
    fun clearHistory() { writableDatabase.delete("history", null, null) }
    fun clearCache() { writableDatabase.delete("cache", null, null) }
    fun cacheEntries(): List<JSONObject> = readableDatabase.rawQuery("SELECT key,output FROM cache", null).use { c -> buildList { while (c.moveToNext()) add(JSONObject().put("key", c.getString(0)).put("output", c.getString(1))) } }
    /**
     * Returns null when the key has no row.
     */
    private fun cached(key: String) = readableDatabase.rawQuery("SELECT output FROM cache WHERE key=?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }

    @Synchronized
    fun execute(request: JSONObject): JSONObject {
        // The key set must match exactly, so an extra or missing field is rejected.
        require(Protocol.keys(request) == setOf("protocol", "type", "request_id", "packet", "mode", "confirmed") && request.getString("protocol") == "ucp-repeat/1" && request.getString("type") == "execution_request") { "Invalid request" }
        val rid = request.getString("request_id"); if (!Protocol.uuid(rid)) throw IllegalArgumentException("Invalid request ID"); val mode = request.getString("mode")
        require(mode in setOf("run", "saved") && request.get("confirmed") is Boolean) { "Invalid execution mode" }
        val (d, params) = Protocol.unpack(request.getJSONObject("packet"), dictionary())
        val installed = Protocol.definitions(dictionary()).find { it.getString("id") == d.getString("id") }
        // Digest equality means the packet carries exactly the installed definition, so an edited
        // definition must be installed before it can run.
        require(installed != null && installed.getBoolean("enabled") && Protocol.digest(installed) == Protocol.digest(d)) { "Review and install this exact definition first" }
        // Only the local policy skips the need for confirmed to be true.
        if (d.getString("policy") != "local") require(request.getBoolean("confirmed")) { "Confirmation required" }
        val digest = Protocol.digest(request)
        // Record the request as pending, or answer a redelivery of a known request ID without running it again.
        writableDatabase.beginTransaction()
        try {
            // A done row returns its stored result. A pending row means an earlier run never
            // reached the update below, so it is reported as indeterminate rather than rerun.
            val previous = writableDatabase.rawQuery("SELECT digest,status,result FROM requests WHERE id=?", arrayOf(rid)).use { if (it.moveToFirst()) { require(it.getString(0) == digest) { "Request ID reused with different content" }; it.getString(1) to it.getString(2) } else null }
            // Redelivered answers are not added to history.
            if (previous != null) { val value = if (previous.first == "done") Protocol.parse(previous.second) else JSONObject().put("status", "indeterminate").put("output", "Prior execution interrupted or pending. Inspect history/notes before a deliberate retry.").put("saved_result", false); return value.put("redelivery", true).also { writableDatabase.setTransactionSuccessful() } }
            writableDatabase.execSQL("INSERT INTO requests VALUES(?,?,?,NULL)", arrayOf(rid, digest, "pending")); writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
        // The key binds the definition digest, the parameters and the receiver version, so
        // changing any of them misses older entries.
        val key = Protocol.digest(JSONObject().put("definition_digest", Protocol.digest(d)).put("params", params).put("receiver_version", "1.0.0"))
        val result = try {
            val cacheable = d.getBoolean("cacheable")
            // Saved mode never runs the action; it only reads the cache.
            if (mode == "saved") { require(cacheable) { "Action not cacheable" }; val v = cached(key) ?: error("No saved result for these exact inputs"); JSONObject().put("status", "ok").put("output", v).put("saved_result", true).put("cache_key", key).put("label", "Returned saved result — no model call.") }
            else {
                val text = when (d.getString("action")) {
                    "echo" -> params.optString("text", "")
                    "arithmetic" -> Arithmetic.calculate(params.getString("expression"))
                    "note_save" -> { val v = params.getString("text"); require(v.isNotBlank()) { "Empty note" }; val f = File(notesDir, "note-$rid.txt"); require(f.createNewFile()) { "Note already exists" }; f.writeText(v); "Saved note: ${f.name}" }
                    "cache_get" -> { val k = params.getString("key"); require(k.matches(Regex("[0-9a-f]{64}"))) { "Invalid cache key" }; cached(k) ?: error("No saved result") }
                    "template", "ai_prompt" -> Protocol.expand(d.getString("template"), params)
                    else -> error("Unsupported action")
                }
                // A second run with the same inputs replaces the earlier output.
                if (cacheable) writableDatabase.execSQL("INSERT OR REPLACE INTO cache VALUES(?,?,?)", arrayOf(key, Protocol.digest(d), text))
                JSONObject().put("status", if (d.getString("action") == "ai_prompt") "ai_handoff" else "ok").put("output", text).put("saved_result", false).put("cache_key", if (cacheable) key else JSONObject.NULL).put("label", if (d.getString("action") == "ai_prompt") "Prepared AI handoff — model usage depends on the receiver." else "Executed locally — no model call.")
            }
        } catch (e: Exception) { JSONObject().put("status", "error").put("output", e.message ?: "Action failed").put("saved_result", false) }
        writableDatabase.beginTransaction()
        // put changes result itself, so the returned object also carries request_id.
        try { writableDatabase.execSQL("UPDATE requests SET status=?,result=? WHERE id=?", arrayOf("done", Protocol.canonical(result), rid)); writableDatabase.execSQL("INSERT INTO history(result) VALUES(?)", arrayOf(Protocol.canonical(result.put("request_id", rid)))); writableDatabase.setTransactionSuccessful() } finally { writableDatabase.endTransaction() }
        return result
    }
    /**
     * Remote results go into history only, with no row in requests.
     */
    fun recordRemote(result: JSONObject) = writableDatabase.execSQL("INSERT INTO history(result) VALUES(?)", arrayOf(Protocol.canonical(result)))
    /**
     * If the directory is missing, listFiles returns null and nothing is deleted.
     */
    fun deleteNotes() { notesDir.listFiles()?.forEach { it.delete() } }
}

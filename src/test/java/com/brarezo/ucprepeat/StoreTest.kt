/*
 * Exercises Store directly. Helpers build definitions, install each one in a one-definition
 * dictionary and wrap parameters into execution requests. The tests check every built-in action's
 * output, the confirm policy, replay of a request id and the rule on editing an installed
 * definition.
 */
package com.brarezo.ucprepeat

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StoreTest {
    private val store = Store(ApplicationProvider.getApplicationContext())
    private fun install(vararg d: JSONObject) = store.install(JSONObject().put("protocol", "ucp-repeat/1").put("definitions", JSONArray(d.toList())))
    /**
     * Each call gives the definition a fresh random id at revision 1, installs it and returns it,
     * so it can go straight into request.
     */
    private fun define(action: String, schema: String, template: String = "", policy: String = "local") = JSONObject().put("id", UUID.randomUUID().toString()).put("revision", 1).put("name", action).put("description", "").put("aliases", JSONArray()).put("weight", 100).put("enabled", true).put("cacheable", true).put("policy", policy).put("params", Protocol.parse(schema)).put("action", action).put("template", template).also { install(it) }
    /**
     * confirmed defaults to false, so a confirm-policy definition is refused unless the caller
     * passes true.
     */
    private fun request(d: JSONObject, params: String, mode: String = "run", id: String = UUID.randomUUID().toString(), confirmed: Boolean = false) = JSONObject().put("protocol", "ucp-repeat/1").put("type", "execution_request").put("request_id", id).put("packet", Protocol.packet(d, Protocol.parse(params), true)).put("mode", mode).put("confirmed", confirmed)
    private fun run(d: JSONObject, params: String) = store.execute(request(d, params))
    /**
     * calc is re-read from position 1 of the current dictionary on every use, and the tests rely
     * on that entry being the calculator.
     */
    private val calc get() = Protocol.definitions(store.dictionary())[1]

    @Test fun everyActionRuns() {
        assertEquals("hi", run(Protocol.definitions(store.dictionary())[0], """{"text":"hi"}""").getString("output"))
        val sum = run(calc, """{"expression":"2+3*4"}""")
        assertEquals("14", sum.getString("output"))
        // The cache_key from the calculator run reads its output back through cache_get, while a
        // key containing ../ yields status error.
        assertEquals("14", run(define("cache_get", """{"key":"string"}"""), """{"key":"${sum.getString("cache_key")}"}""").getString("output"))
        assertEquals("error", run(define("cache_get", """{"key":"string"}"""), """{"key":"../x"}""").getString("status"))
        assertEquals(true, run(define("note_save", """{"text":"string"}"""), """{"text":"buy milk"}""").getString("output").startsWith("Saved note: note-"))
        assertEquals("Hello Ann", run(define("template", """{"who":"string"}""", "Hello {who}"), """{"who":"Ann"}""").getString("output"))
        val prompt = run(define("ai_prompt", """{"topic":"string"}""", "Explain {topic}"), """{"topic":"QR"}""")
        assertEquals(listOf("ai_handoff", "Explain QR"), listOf(prompt.getString("status"), prompt.getString("output")))
        val confirm = define("echo", """{"text":"string"}""", policy = "confirm")
        assertThrows(IllegalArgumentException::class.java) { store.execute(request(confirm, """{"text":"x"}""")) }
        assertEquals("x", store.execute(request(confirm, """{"text":"x"}""", confirmed = true)).getString("output"))
    }

    @Test fun requestIdsAndEditsAreGuarded() {
        val first = request(calc, """{"expression":"1+1"}""")
        store.execute(first)
        // Reusing a request_id is refused even under another mode, and the refused call leaves
        // only the cache entry from the first run.
        assertThrows(IllegalArgumentException::class.java) { store.execute(first.put("mode", "saved")) }
        assertEquals(1, store.cacheEntries().size)
        // Changing a definition without raising its revision is refused; raising the revision
        // installs it and empties the cache.
        assertThrows(IllegalArgumentException::class.java) { install(calc.put("weight", 200)) }
        install(calc.put("revision", 2))
        assertEquals(0, store.cacheEntries().size)
    }
}

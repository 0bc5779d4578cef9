package com.brarezo.ucprepeat

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProtocolTest {
    private val db = Protocol.dictionary(Protocol.parse(File("src/main/assets/dictionary.json").readText()))
    private val calc = Protocol.definitions(db)[1]
    private fun fails(block: () -> Any) { assertThrows(Exception::class.java) { block() } }
    private fun params(text: String) = Protocol.parse(text)

    @Test fun canonicalTextSortsKeysAtEveryLevel() {
        assertEquals("""{"a":[1,{"b":true,"c":2.5}],"z":"x"}""", Protocol.canonical(params("""{ "z": "x", "a": [1, {"c": 2.5, "b": true}] }""")))
        assertEquals(Protocol.digest(params("""{"b":1,"a":2}""")), Protocol.digest(params("""{"a":2,"b":1}""")))
    }

    @Test fun dictionaryRefusesBrokenDefinitions() {
        listOf<(org.json.JSONObject) -> Unit>({ it.put("id", calc.getString("id")) }, { it.put("weight", "1000") }, { it.put("weight", 99) }, { it.put("action", "shell") }, { it.remove("template") }, { it.put("params", params("""{"n":"date"}""")) })
            .forEach { change -> fails { Protocol.dictionary(Protocol.parse(db.toString()).also { change(Protocol.definitions(it)[0]) }) } }
    }

    @Test fun packetsCheckParametersAndTheDictionary() {
        val p = params("""{"expression":"1+1"}""")
        assertEquals(Protocol.canonical(p), Protocol.canonical(Protocol.unpack(Protocol.packet(calc, p, false), params("""{"definitions":[]}""")).second))
        val compact = Protocol.packet(calc, p, true)
        assertEquals(calc, Protocol.unpack(compact, db).first)
        fails { Protocol.unpack(compact, Protocol.parse(db.toString()).also { Protocol.definitions(it)[1].put("revision", 2) }) }
        listOf("{}", """{"expression":"1","x":1}""", """{"expression":1}""").forEach { fails { Protocol.packet(calc, params(it), false) } }
        val typed = Protocol.parse(calc.toString()).put("params", params("""{"n":"integer","x":"number","b":"boolean"}"""))
        Protocol.packet(typed, params("""{"n":2,"x":2.5,"b":true}"""), false)
        fails { Protocol.packet(typed, params("""{"n":2.5,"x":2,"b":true}"""), false) }
    }

    @Test fun rankPrefersCloserMatchesThenWeight() {
        assertEquals(listOf(3000), Protocol.rank(db, "calc").map { it.first })
        assertEquals(listOf("Calculate" to 2000, "Echo" to 1000), Protocol.rank(db, "c").map { it.second.getString("name") to it.first })
        Protocol.definitions(db)[0].put("weight", 2000).put("enabled", false)
        assertEquals(listOf("Calculate"), Protocol.rank(db, "c").map { it.second.getString("name") })
        assertEquals(emptyList<Any>(), Protocol.rank(db, " "))
        fails { Protocol.match(db, "zzz") }
        assertEquals("Hi Ann, 2", Protocol.expand("Hi {name}, {n}", params("""{"name":"Ann","n":2}""")))
        fails { Protocol.expand("Hi {name}", params("{}")) }
    }

    @Test fun arithmeticFollowsPrecedenceAndRefusesBadInput() {
        mapOf("2+3*4" to "14", "(2+3)*4" to "20", "-(3/2)" to "-1.5", "2*-3" to "-6", "0.1+0.2" to "0.3", "10-4-3" to "3", "8/4/2" to "1").forEach { (e, v) -> assertEquals(e, v, Arithmetic.calculate(e)) }
        listOf("1/0", "2+", "(1+2", "1..2", "abc", "").forEach { fails { Arithmetic.calculate(it) } }
    }
}

/*
 * Drives the app's Compose screens under Robolectric against a receiver process. pair fills the
 * Settings form from the process's first three output lines: the URL, the pairing code and the hex
 * fingerprint. The first test then sends, fetches and installs a dictionary, runs a translated
 * phrase on the receiver and revokes the credential. The second test checks that the connection
 * refuses a wrong pin, an empty pin and any call after Forget.
 */
package com.brarezo.ucprepeat

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Against stubs/receiver.py, the stand-in of the Python receiver. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w900dp-h2400dp")
class ReceiverTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit builds a new instance for each test, so each test starts its own process, and stop
     * kills it afterwards.
     */
    private val receiver = ProcessBuilder("python3", "stubs/receiver.py", "0").start()
    /**
     * readLine blocks until the process prints a line; of each of the three lines only the text
     * after the first space is kept, and a line with no space is kept whole.
     */
    private val started = receiver.inputStream.bufferedReader().let { r -> List(3) { r.readLine().substringAfter(' ') } }

    /**
     * install clears the stub's keys, so no key from an earlier test carries over.
     */
    @Before fun keystore() = AndroidKeyStoreStub.install()
    @After fun stop() = receiver.destroy()

    fun click(text: String, index: Int = 0) { rule.onAllNodesWithText(text)[index].performClick(); rule.waitForIdle() }
    fun shows(text: String) = rule.waitUntil(10000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    fun pair() {
        click("Settings")
        rule.onNodeWithText("Receiver HTTPS URL").performTextReplacement(started[0])
        // The bare hex fingerprint is entered as uppercase colon-separated pairs, so "ab12"
        // becomes "AB:12".
        rule.onNodeWithText("Optional SHA-256 certificate fingerprint (verify on receiver)").performTextReplacement(started[2].chunked(2).joinToString(":").uppercase())
        rule.onNodeWithText("One-time pairing code").performTextReplacement(started[1])
        click("Pair"); shows("Receiver paired")
    }

    @Test fun pairedReceiverKeepsDictionaryRunsAndRevokes() {
        pair()
        click("Send dictionary"); shows("Dictionary sent to receiver")
        click("Fetch dictionary"); shows("Review dictionary"); click("Install"); shows("Dictionary installed")
        click("Translate"); rule.onNodeWithText("Your phrase").performTextReplacement("say")
        rule.onNodeWithText("Parameters (typed JSON)").performTextReplacement("""{"text":"remote"}""")
        // Index 1 picks the second node with the text "Translate", and onNode(isToggleable())
        // fails unless exactly one toggleable node is on screen.
        click("Translate", 1); click("Run"); rule.onNode(isToggleable()).performClick()
        click("Run", 1); click("Execute"); shows("Executed on receiver.")
        assertEquals("remote", rule.activity.store.history()[0].getString("output"))
        click("Settings"); click("Revoke"); shows("Receiver credential revoked")
        click("Send dictionary"); shows("Pair with the receiver first")
    }

    @Test fun wrongPinAndForgottenTokenAreRefused() {
        pair()
        val connection = rule.activity.connection
        // A pin that is not the receiver's fingerprint and an empty pin must each make call throw;
        // any exception type passes.
        assertThrows(Exception::class.java) { connection.call(started[0], "/dictionary", null, "00".repeat(32)) }
        assertThrows(Exception::class.java) { connection.call(started[0], "/dictionary", null, "") }
        click("Forget")
        // After Forget, even the right fingerprint must fail with IllegalStateException, not a
        // network error.
        assertThrows(IllegalStateException::class.java) { connection.call(started[0], "/dictionary", JSONObject(), started[2]) }
    }
}

package com.brarezo.ucprepeat

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h2400dp")
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val activity get() = rule.activity

    fun click(text: String, index: Int = 0) { rule.onAllNodesWithText(text)[index].performClick(); rule.waitForIdle() }
    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    fun shows(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    fun translate(phrase: String, params: String) { click("Translate"); type("Your phrase", phrase); type("Parameters (typed JSON)", params); click("Translate", 1) }
    /** Answers the activity that the app started for a result, as the device would. */
    fun answer(data: Intent?): Intent = shadowOf(activity).run { nextStartedActivityForResult.intent.also { receiveResult(it, Activity.RESULT_OK, data); rule.waitForIdle() } }
    fun file(name: String, text: String? = null) = File(activity.cacheDir, name).apply { if (text != null) writeText(text) }

    @Test fun translateMakesPacketAndOffersSuggestions() {
        translate("calc", """{"expression":"2+3*4"}""")
        shows("Command selected. Review before running.")
        click("Calculate (3000)")
        shows("Explicit selection: Calculate"); shows("\"params\":{\"expression\":\"2+3*4\"}")
    }

    @Test fun dictionaryTeachesEditsTogglesAndDeletes() {
        click("Dictionary"); type("Name", "Greet"); type("Aliases (one per line)", "hello"); click("template")
        type("Exact template / AI prompt ({parameter} placeholders)", "Hello {who}"); type("Parameter schema JSON", """{"who":"string"}""")
        click("Save definition"); shows("Definition taught")
        click("Edit", 2); click("Toggle")
        val greet = Protocol.definitions(activity.store.dictionary())[2]
        assertEquals(listOf(false, 2), listOf(greet.getBoolean("enabled"), greet.getInt("revision")))
        click("Save"); shows("Saved")
        click("Delete"); shows("Deleted definition")
        assertEquals(2, Protocol.definitions(activity.store.dictionary()).size)
    }

    @Test fun qrIsBuiltSavedSharedAndScannedBack() {
        translate("say", """{"text":"hi"}"""); click("QR"); rule.onNode(isToggleable()).performClick(); click("Build QR")
        rule.onNodeWithContentDescription("Scannable reusable command QR").assertExists()
        val (png, svg, json) = listOf("PNG", "SVG", "JSON").map { file("saved.$it").also { f -> click("Save $it"); answer(Intent().setData(Uri.fromFile(f))) } }
        assertTrue(png.length() > 100 && svg.readText().startsWith("<svg") && json.readText().contains("\"digest\""))
        val compact = json.readText()
        click("Share QR")
        assertTrue(shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority == "com.brarezo.ucprepeat.files")
        click("Scan"); answer(Intent().putExtra("data", activity.qr(compact)))
        shows("Packet accepted"); click("QR")
        click("Import image"); answer(Intent().setData(Uri.fromFile(png)))
        shows("Packet accepted")
    }

    @Test fun runExecutesReplaysCopiesAndShares() {
        translate("say", """{"text":"hi"}"""); click("Run")
        click("Run", 1); shows("Review request"); click("Execute")
        shows("Executed locally — no model call.")
        click("Replay"); shows("\"redelivery\": true")
        click("Copy")
        assertEquals("hi", activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click("Share")
        assertEquals("hi", shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun reviewsCanUseSavedResultsOrBeCancelled() {
        click("Got it"); assertTrue(activity.getSharedPreferences("ucp", 0).getBoolean("onboarded", false))
        translate("calc", """{"expression":"6*7"}"""); click("Run")
        click("Confirm"); click("Use saved result"); shows("No saved result for these exact inputs")
        click("Confirm"); click("Execute"); shows("\"output\": \"42\"")
        click("Confirm"); click("Use saved result"); shows("Returned saved result")
        click("Run", 1); click("Cancel")
        assertEquals(0, rule.onAllNodesWithText("Review request").fetchSemanticsNodes().size)
        click("History"); click("Load"); shows("\"saved_result\": true")
        click("Clear"); assertEquals(0, activity.store.history().size)
        val changed = Protocol.definitions(activity.store.dictionary())[0].put("revision", 2).put("name", "Say")
        click("QR"); type("Scanner text JSON", Protocol.packet(changed, Protocol.parse("""{"text":"x"}"""), false).toString()); click("Accept")
        shows("Review definition"); click("Install"); shows("Definition installed")
        assertEquals("Say", Protocol.definitions(activity.store.dictionary())[0].getString("name"))
    }

    @Test fun settingsImportExportAndHousekeeping() {
        val d = Protocol.definitions(activity.store.dictionary())[0].put("revision", 2).put("name", "Shout")
        click("Settings"); click("Import JSON")
        answer(Intent().setData(Uri.fromFile(file("in.json", """{"protocol":"ucp-repeat/1","definitions":[$d]}"""))))
        shows("Review dictionary"); click("Install"); shows("Dictionary installed")
        click("Export dictionary"); answer(Intent().setData(Uri.fromFile(file("out.json"))))
        assertEquals("Shout", Protocol.definitions(Protocol.parse(file("out.json").readText()))[0].getString("name"))
        type("Receiver HTTPS URL", "https://127.0.0.1:9")
        assertEquals("https://127.0.0.1:9", activity.getSharedPreferences("ucp", 0).getString("url", null))
        click("Clear saved results"); shows("Saved results cleared")
        click("Delete notes"); shows("Local notes deleted")
        click("Show saved results"); shows("[]")
        click("Got it"); click("Settings"); click("Show onboarding"); shows("Welcome")
    }
}

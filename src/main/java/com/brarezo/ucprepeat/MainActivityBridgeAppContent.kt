/*
 * Builds the bridge's single Compose screen: six tabs, chosen by tabState, each a form whose
 * buttons call Protocol helpers, the activity's store, connection, file and QR methods, or
 * MainActivity companion functions. All screen data lives in MutableState objects passed in from
 * outside. invoke() reads them, so writes from click handlers redraw the screen. A command travels
 * as canonical JSON text in packetTextState. Translate or a scan fills it, and the QR and Run tabs
 * read it back. Risky work is passed with statusState to MainActivity.safe. Receiver calls go
 * through background with scope, busyState and statusState.
 */
package com.brarezo.ucprepeat

import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Owns none of its dependencies: the activity, prefs, db, scope and every state holder arrive
 * through the constructor. This class only reads and writes them, so the caller decides how long
 * they live.
 */
internal class MainActivityBridgeAppContent(
    private val activity: MainActivity,
    private val prefs: SharedPreferences,
    private val db: JSONObject,
    private val scope: CoroutineScope,
    private val onboardState: MutableState<Boolean>,
    private val tabState: MutableState<String>,
    private val phraseState: MutableState<String>,
    private val paramsTextState: MutableState<String>,
    private val compactState: MutableState<Boolean>,
    private val packetTextState: MutableState<String>,
    private val scanTextState: MutableState<String>,
    private val resultTextState: MutableState<String>,
    private val statusState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val importedState: MutableState<JSONObject?>,
    private val dbTextState: MutableState<String>,
    private val historyTextState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val aliasesState: MutableState<String>,
    private val actionState: MutableState<String>,
    private val templateState: MutableState<String>,
    private val schemaState: MutableState<String>,
    private val weightState: MutableState<String>,
    private val cacheableState: MutableState<Boolean>,
    private val editorState: MutableState<String>,
    private val receiverUrlState: MutableState<String>,
    private val pinState: MutableState<String>,
    private val pairingCodeState: MutableState<String>,
    private val useReceiverState: MutableState<Boolean>,
    private val confirmRequestState: MutableState<JSONObject?>,
    private val portableDefinitionState: MutableState<JSONObject?>,
    private val bitmapState: MutableState<Bitmap?>,
) {
    // The operator form lets the owner call an instance like a composable function. Every tab body
    // is rebuilt whenever a state it reads changes.
    @Composable
    operator fun invoke() {
            // safeDrawing insets keep the header, tabs and status line clear of system bars and
            // display cutouts before the 16dp padding is added.
            Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("UCP Repeat Bridge", fontSize = 25.sp, color = MaterialTheme.colorScheme.primary)
                Text("Teach once. Scan. Execute or replay.", fontSize = 14.sp)
                // The tab row scrolls sideways so all six buttons fit on narrow screens. Each
                // button stores its own label, and the when below matches that exact string.
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    listOf("Translate", "Dictionary", "QR", "Run", "History", "Settings").forEach { tab -> TextButton(onClick = { tabState.value = tab }) { Text(tab) } }
                }
                // The progress bar appears only while busyState is true, and the Run, Confirm and
                // receiver buttons below disable themselves on the same flag.
                if (busyState.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                // weight(1f) gives the scrolling body all leftover height, so the status text
                // after it stays visible at the bottom and does not scroll away.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    // Any tabState value other than the six labels leaves the body empty.
                    when (tabState.value) {
                        "Translate" -> {
                            // Phrase and parameter text are kept raw. They are parsed only when a
                            // button is pressed, so half-typed JSON does not fail while editing.
                            fieldEditor("Your phrase", phraseState.value) { phraseState.value = it }
                            fieldEditor("Parameters (typed JSON)", paramsTextState.value) { paramsTextState.value = it }
                            // Protocol.match picks one definition for the phrase. The packet is
                            // built from it, the parsed parameters and the compact flag, then
                            // stored as canonical text. If any step throws, the packet and status
                            // are left as they were.
                            Button(onClick = { runSafely {
                                val definition = Protocol.match(db, phraseState.value)
                                packetTextState.value = Protocol.canonical(Protocol.packet(definition, Protocol.parse(paramsTextState.value), compactState.value))
                                statusState.value = "Command selected. Review before running."
                            } }) { Text("Translate") }
                            // Ranking runs again on every recomposition, which means every
                            // keystroke. A failure becomes an empty list, so a phrase that cannot
                            // be ranked simply shows no suggestions. Only the first five (score,
                            // definition) pairs are shown, and each one bypasses match by building
                            // the packet from that definition.
                            runCatching { Protocol.rank(db, phraseState.value) }.getOrDefault(emptyList()).take(5).forEach { (score, definition) -> OutlinedButton(onClick = { runSafely {
                                packetTextState.value = Protocol.canonical(Protocol.packet(definition, Protocol.parse(paramsTextState.value), compactState.value))
                                statusState.value = "Explicit selection: ${definition.getString("name")}"
                            } }) { Text("${definition.getString("name")} ($score)") } }
                            // The QR and Run shortcuts appear only after a packet exists, because
                            // both of those tabs work on packetTextState.
                            if (packetTextState.value.isNotEmpty()) { Text(packetTextState.value); Button(onClick = { tabState.value = "QR" }) { Text("QR") }; Button(onClick = { tabState.value = "Run" }) { Text("Run") } }
                        }
                        "Dictionary" -> {
                            Text("Teach a reusable command", fontSize = 20.sp)
                            fieldEditor("Name", nameState.value) { nameState.value = it }
                            fieldEditor("Aliases (one per line)", aliasesState.value) { aliasesState.value = it }
                            // Sorting the actions keeps the chip order stable between
                            // recompositions. A chip shows as selected when its value equals
                            // actionState.
                            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { Protocol.actions.sorted().forEach { value -> FilterChip(selected = actionState.value == value, onClick = { actionState.value = value }, label = { Text(value) }, modifier = Modifier.padding(end = 5.dp)) } }
                            fieldEditor("Exact template / AI prompt ({parameter} placeholders)", templateState.value) { templateState.value = it }
                            fieldEditor("Parameter schema JSON", schemaState.value) { schemaState.value = it }
                            // The stated 100–2000 range is not enforced here. The save handler
                            // only calls toInt, which throws on blank or non-integer text such as
                            // "1.5".
                            fieldEditor("Score weight (100–2000)", weightState.value) { weightState.value = it }
                            Row(verticalAlignment = Alignment.Top) { Checkbox(checked = cacheableState.value, onCheckedChange = { cacheableState.value = it }); Text("Allow saving exact results") }
                            Button(onClick = { runSafely {
                                // Each save creates a fresh random UUID with revision 1, an empty
                                // description and policy "confirm". Blank alias lines are dropped,
                                // so "open\n\nstart" becomes ["open","start"]. The schema text
                                // must parse as JSON or nothing is installed.
                                val definition = JSONObject().put("id", UUID.randomUUID().toString()).put("revision", 1).put("name", nameState.value).put("description", "").put("aliases", JSONArray(aliasesState.value.lines().filter(String::isNotBlank))).put("weight", weightState.value.toInt()).put("enabled", true).put("cacheable", cacheableState.value).put("policy", "confirm").put("params", Protocol.parse(schemaState.value)).put("action", actionState.value).put("template", templateState.value)
                                // The definition is wrapped in a one-entry document tagged
                                // "ucp-repeat/1". Save and Toggle below use the same wrapping
                                // before calling store.install.
                                activity.store.install(JSONObject().put("protocol", "ucp-repeat/1").put("definitions", JSONArray().put(definition)))
                                // refresh() runs only after install returns, so dbTextState, which
                                // Export dictionary writes out, follows the store's latest
                                // contents.
                                refresh()
                                statusState.value = "Definition taught"
                            } }) { Text("Save definition") }
                            // One Edit button is drawn per definition, each with the same label. A
                            // press loads that definition as JSON indented by 2 into the editor.
                            Protocol.definitions(db).forEach { definition -> OutlinedButton(onClick = { editorState.value = definition.toString(2) }) { Text("Edit") } }
                            // The editor text is the working copy read by Save, Toggle and Delete.
                            // Any of the three fails if it is not valid JSON.
                            fieldEditor("Edit definition JSON (increase revision for changes)", editorState.value) { editorState.value = it }
                            // Save installs the editor JSON unchanged, revision included. Toggle
                            // flips enabled and adds one to revision, so revision 3 with enabled
                            // true becomes revision 4 with enabled false. It then writes the
                            // result back to the editor, so a second press starts from revision 4.
                            // getBoolean and getInt throw if either field is missing.
                            Row(verticalAlignment = Alignment.Top) { Button(onClick = { runSafely { val definition = Protocol.parse(editorState.value); activity.store.install(JSONObject().put("protocol", "ucp-repeat/1").put("definitions", JSONArray().put(definition))); refresh(); statusState.value = "Saved" } }) { Text("Save") }; TextButton(onClick = { runSafely { val definition = Protocol.parse(editorState.value); definition.put("enabled", !definition.getBoolean("enabled")).put("revision", definition.getInt("revision") + 1); activity.store.install(JSONObject().put("protocol", "ucp-repeat/1").put("definitions", JSONArray().put(definition))); editorState.value = definition.toString(2); refresh() } }) { Text("Toggle") } }
                            // Deletion uses only the id field. The editor is cleared afterwards so
                            // a stale copy cannot be saved back by mistake.
                            OutlinedButton(onClick = { runSafely { val definition = Protocol.parse(editorState.value); activity.store.delete(definition.getString("id")); editorState.value = ""; refresh(); statusState.value = "Deleted definition" } }) { Text("Delete") }
                        }
                        "QR" -> {
                            // Switching format invalidates the rendered code
                            Row(verticalAlignment = Alignment.Top) { Checkbox(checked = compactState.value, onCheckedChange = { compactState.value = it; bitmapState.value = null }); Text("Compact QR (requires matching dictionary)") }
                            // The current packet is unpacked against db into its definition and
                            // parameters, then rebuilt with the present compact flag. Pressing
                            // this after ticking the box therefore changes the packet text's
                            // format before the QR bitmap is drawn.
                            Button(onClick = { runSafely { val unpacked = Protocol.unpack(Protocol.parse(packetTextState.value), db); packetTextState.value = Protocol.canonical(Protocol.packet(unpacked.first, unpacked.second, compactState.value)); bitmapState.value = activity.qr(packetTextState.value) } }) { Text("Build QR") }
                            // Copying the state value into a local val allows the smart cast to
                            // non-null. A MutableState property read cannot be smart-cast.
                            val bitmap = bitmapState.value
                            // PNG is lossless, so the quality argument of 100 has no effect. Save
                            // PNG and Share QR both use the bitmap captured in this composition.
                            if (bitmap != null) { Image(bitmap.asImageBitmap(), "Scannable reusable command QR", Modifier.fillMaxWidth().height(300.dp)); Button(onClick = { runSafely { val out = ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); activity.save(out.toByteArray(), "command.png") } }) { Text("Save PNG") }; Button(onClick = { runSafely { activity.shareQr(bitmap) } }) { Text("Share QR") } }
                            // require throws IllegalArgumentException on an empty packet, so no
                            // empty command.json is written.
                            Button(onClick = { runSafely { require(packetTextState.value.isNotEmpty()); activity.save(packetTextState.value.toByteArray(), "command.json") } }) { Text("Save JSON") }
                            // The SVG is made from the packet text itself, not from the bitmap, so
                            // it can be saved without pressing Build QR first.
                            Button(onClick = { runSafely { activity.save(activity.svg(packetTextState.value), "command.svg") } }) { Text("Save SVG") }
                            // Scan and Import image are not wrapped in runSafely; they only launch
                            // the activity's scanner and image picker.
                            Button(onClick = { activity.scanCamera() }) { Text("Scan") }
                            Button(onClick = { activity.importImage.launch("image/*") }) { Text("Import image") }
                            fieldEditor("Scanner text JSON", scanTextState.value) { scanTextState.value = it }
                            // Pasted scanner text is handed over with the packet, tab, status and
                            // portable-definition states. Unlike the buttons above, this call is
                            // not wrapped in runSafely.
                            Button(onClick = { acceptScan(db, packetTextState, tabState, statusState, portableDefinitionState, scanTextState.value) }) { Text("Accept") }
                        }
                        "Run" -> {
                            Text("Review action and parameters before executing.")
                            // If the packet parses, it is shown pretty-printed for review.
                            // Otherwise the raw text is shown rather than an error.
                            if (packetTextState.value.isNotEmpty()) Text(runCatching { Protocol.parse(packetTextState.value).toString(2) }.getOrDefault(packetTextState.value))
                            Row(verticalAlignment = Alignment.Top) { Checkbox(checked = useReceiverState.value, onCheckedChange = { useReceiverState.value = it }); Text("Use paired Python receiver") }
                            // Run and Confirm both call request with confirmRequestState. They
                            // differ only in the confirmed flag, and both stay disabled while busy
                            // so the same request cannot be sent twice.
                            Button(enabled = !busyState.value, onClick = { request(db, packetTextState, confirmRequestState, statusState, false) }) { Text("Run") }
                            OutlinedButton(enabled = !busyState.value, onClick = { request(db, packetTextState, confirmRequestState, statusState, true) }) { Text("Confirm") }
                            // Replay reads the request saved under "last_request". error() throws
                            // IllegalStateException when none exists. Otherwise the parsed JSON
                            // goes to perform with the same receiver settings and result states as
                            // a new run.
                            OutlinedButton(enabled = !busyState.value, onClick = { runSafely { val raw = prefs.getString("last_request", null) ?: error("No previous request"); perform(prefs, activity, useReceiverState, receiverUrlState, pinState, resultTextState, statusState, historyTextState, scope, busyState, Protocol.parse(raw)) } }) { Text("Replay") }
                            // The result is parsed again on each press, and its "output" field is
                            // what gets copied or shared. Copy or Share throws if that field is
                            // missing.
                            if (resultTextState.value.isNotEmpty()) { Text(resultTextState.value); Button(onClick = { runSafely { activity.copy(Protocol.parse(resultTextState.value).getString("output")); statusState.value = "Copied. Sending to AI can use model tokens." } }) { Text("Copy") }; Button(onClick = { runSafely { activity.shareText(Protocol.parse(resultTextState.value).getString("output")) } }) { Text("Share") } }
                        }
                        "History" -> { Button(onClick = { runSafely { historyTextState.value = JSONArray(activity.store.history()).toString(2) } }) { Text("Load") }; Text(historyTextState.value); OutlinedButton(onClick = { activity.store.clearHistory(); historyTextState.value = "" }) { Text("Clear") } }
                        "Settings" -> {
                            Text("Offline core: dictionary, scanner, local actions and saved results. No analytics, ads, accounts or AI SDK.")
                            Button(onClick = { activity.importJson.launch("application/json") }) { Text("Import JSON") }
                            // Export writes the text in dbTextState, which refresh() keeps up to
                            // date, not the db object. It is not wrapped in runSafely.
                            Button(onClick = { activity.save(dbTextState.value.toByteArray(), "dictionary.json") }) { Text("Export dictionary") }
                            // The URL is saved under "url" on every keystroke with apply(), which
                            // writes in the background without blocking.
                            fieldEditor("Receiver HTTPS URL", receiverUrlState.value) { receiverUrlState.value = it; prefs.edit().putString("url", it).apply() }
                            // The fingerprint is saved under "pin" in the same way. The pairing
                            // code below is kept only in memory.
                            fieldEditor("Optional SHA-256 certificate fingerprint (verify on receiver)", pinState.value) { pinState.value = it; prefs.edit().putString("pin", it).apply() }
                            fieldEditor("One-time pairing code", pairingCodeState.value) { pairingCodeState.value = it }
                            // Pair posts the code to /pair and passes false as the last argument,
                            // which every other call leaves at its default. The returned token is
                            // saved, and the code field is cleared only after the call succeeds.
                            Button(enabled = !busyState.value, onClick = { background(scope, busyState, statusState, { val response = activity.connection.call(receiverUrlState.value, "/pair", JSONObject().put("code", pairingCodeState.value), pinState.value, false); activity.connection.saveToken(response.getString("token")); response }) { pairingCodeState.value = ""; statusState.value = "Receiver paired. Token stored encrypted with Android Keystore." } }) { Text("Pair") }
                            // Sends the whole db object as the body of a /dictionary call.
                            Button(enabled = !busyState.value, onClick = { background(scope, busyState, statusState, { activity.connection.call(receiverUrlState.value, "/dictionary", db, pinState.value) }) { statusState.value = "Dictionary sent to receiver" } }) { Text("Send dictionary") }
                            // A null body fetches the dictionary. The response is only placed in
                            // importedState for review and is not installed here.
                            Button(enabled = !busyState.value, onClick = { background(scope, busyState, statusState, { activity.connection.call(receiverUrlState.value, "/dictionary", null, pinState.value) }) { importedState.value = it; statusState.value = "Review fetched dictionary before import" } }) { Text("Fetch dictionary") }
                            // also() runs forget() only after the /revoke call returns, and still
                            // passes the response on to background.
                            Button(enabled = !busyState.value, onClick = { background(scope, busyState, statusState, { activity.connection.call(receiverUrlState.value, "/revoke", JSONObject(), pinState.value).also { activity.connection.forget() } }) { statusState.value = "Receiver credential revoked" } }) { Text("Revoke") }
                            // Forget clears only the local credential and contacts no server.
                            OutlinedButton(onClick = { activity.connection.forget(); statusState.value = "Local credential removed; revoke on receiver if device is lost." }) { Text("Forget") }
                            Button(onClick = { activity.store.clearCache(); statusState.value = "Saved results cleared" }) { Text("Clear saved results") }
                            // Saved results reuse historyTextState as their display, then switch
                            // to the History tab where that text is shown.
                            Button(onClick = { historyTextState.value = JSONArray(activity.store.cacheEntries()).toString(2); tabState.value = "History" }) { Text("Show saved results") }
                            Button(onClick = { activity.store.deleteNotes(); statusState.value = "Local notes deleted" }) { Text("Delete notes") }
                            Text("QR codes expose their contents. Exported/shared files remain wherever you saved them. AI handoff is copy/share only; this app makes no model calls.")
                            Button(onClick = { onboardState.value = true }) { Text("Show onboarding") }
                        }
                    }
                }
                // The status line sits outside the tab body, so messages from any tab stay visible
                // after switching.
                Text(statusState.value, Modifier.padding(top = 12.dp), fontSize = 14.sp, color = MaterialTheme.colorScheme.primary)
            }
        
    }

    // Passes label, value and change callback straight to the activity's Field composable.
    @Composable
    private fun fieldEditor(
        label: String,
        value: String,
        onValueChange: (String) -> Unit,
    ) {
        activity.Field(label, value, onValueChange)
    }

    // Passes pasted scanner text and the states it updates on to MainActivity.accept.
    private fun acceptScan(db: JSONObject, packet: MutableState<String>, tab: MutableState<String>, status: MutableState<String>, portable: MutableState<JSONObject?>, text: String) = MainActivity.accept(db, packet, tab, status, portable, text)

    // Passes the packet and pending-confirmation states to MainActivity.request. confirmed tells
    // Run apart from Confirm.
    private fun request(db: JSONObject, packet: MutableState<String>, pending: MutableState<JSONObject?>, status: MutableState<String>, confirmed: Boolean) = MainActivity.request(db, packet, pending, status, confirmed)

    // Passes every receiver, result and busy state to MainActivity.perform together with an
    // already parsed packet.
    private fun perform(prefs: SharedPreferences, activity: MainActivity, useReceiver: MutableState<Boolean>, receiverUrl: MutableState<String>, pin: MutableState<String>, result: MutableState<String>, status: MutableState<String>, history: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, packet: JSONObject) = MainActivity.perform(prefs, activity, useReceiver, receiverUrl, pin, result, status, history, scope, busy, packet)

    // Hands the block to MainActivity.safe together with statusState, which that function may use
    // to report the outcome.
    private fun runSafely(block: () -> Unit) = MainActivity.safe(statusState, block)

    // Lets MainActivity.refresh update dbTextState from the activity after each dictionary change.
    private fun refresh() = MainActivity.refresh(activity, dbTextState)

    // action produces a JSONObject, and success receives that same object. This is how Fetch
    // dictionary fills importedState from the response.
    private fun background(scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<String>, action: () -> JSONObject, success: (JSONObject) -> Unit) = MainActivity.background(scope, busy, status, action, success)
}

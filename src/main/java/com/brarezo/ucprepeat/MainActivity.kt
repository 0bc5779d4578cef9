package com.brarezo.ucprepeat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    lateinit var store: Store
    lateinit var connection: ReceiverConnection
    lateinit var importImage: ActivityResultLauncher<String>
    lateinit var importJson: ActivityResultLauncher<String>
    private lateinit var createDocument: ActivityResultLauncher<String>
    private lateinit var takePicture: ActivityResultLauncher<Void?>
    private var pendingSave: ByteArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("ucp", MODE_PRIVATE)
        store = Store(this)
        connection = ReceiverConnection(prefs)
        val onboard = mutableStateOf(!prefs.getBoolean("onboarded", false))
        val tab = mutableStateOf("Translate")
        val phrase = mutableStateOf("")
        val paramsText = mutableStateOf("{}")
        val compact = mutableStateOf(false)
        val packetText = mutableStateOf("")
        val scanText = mutableStateOf("")
        val resultText = mutableStateOf("")
        val status = mutableStateOf("")
        val busy = mutableStateOf(false)
        val imported = mutableStateOf<JSONObject?>(null)
        val dbText = mutableStateOf("")
        val historyText = mutableStateOf("")
        val name = mutableStateOf("")
        val aliases = mutableStateOf("")
        val action = mutableStateOf("echo")
        val template = mutableStateOf("")
        val schema = mutableStateOf("{}")
        val weight = mutableStateOf("1000")
        val cacheable = mutableStateOf(false)
        val editor = mutableStateOf("")
        val receiverUrl = mutableStateOf(prefs.getString("url", "")!!)
        val pin = mutableStateOf(prefs.getString("pin", "")!!)
        val pairingCode = mutableStateOf("")
        val useReceiver = mutableStateOf(false)
        val confirmRequest = mutableStateOf<JSONObject?>(null)
        val portableDefinition = mutableStateOf<JSONObject?>(null)
        val bitmap = mutableStateOf<Bitmap?>(null)
        refresh(this, dbText)
        val scanned = { picture: Bitmap? -> if (picture != null) safe(status) { accept(Protocol.parse(dbText.value), packetText, tab, status, portableDefinition, decode(picture)) } }
        importImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) scanned(contentResolver.openInputStream(uri)!!.use(BitmapFactory::decodeStream)) }
        takePicture = registerForActivityResult(ActivityResultContracts.TakePicturePreview(), scanned)
        importJson = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) safe(status) { imported.value = Protocol.dictionary(Protocol.parse(contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() })); status.value = "Review imported dictionary before install" } }
        createDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri -> if (uri != null) safe(status) { contentResolver.openOutputStream(uri)!!.use { it.write(pendingSave) }; status.value = "Saved" } }
        val perform = { request: JSONObject -> confirmRequest.value = null; perform(prefs, this, useReceiver, receiverUrl, pin, resultText, status, historyText, lifecycleScope, busy, request) }
        setContent {
            MaterialTheme {
                Surface {
                    Column(Modifier.fillMaxSize()) {
                        if (onboard.value) Review("Welcome", "Teach a command once, translate a phrase into it, share it as a QR code and run it here or on your receiver, after review.", "Got it" to { prefs.edit().putBoolean("onboarded", true).apply(); onboard.value = false })
                        confirmRequest.value?.let { Review("Review request", it.toString(2), "Execute" to { perform(it) }, "Use saved result" to { perform(JSONObject(it.toString()).put("mode", "saved")) }, "Cancel" to { confirmRequest.value = null }) }
                        imported.value?.let { Review("Review dictionary", it.toString(2), "Install" to { safe(status) { store.install(it); refresh(this@MainActivity, dbText); imported.value = null; status.value = "Dictionary installed" } }, "Discard" to { imported.value = null }) }
                        portableDefinition.value?.let { Review("Review definition", it.toString(2), "Install" to { safe(status) { store.install(JSONObject().put("protocol", "ucp-repeat/1").put("definitions", JSONArray().put(it))); refresh(this@MainActivity, dbText); portableDefinition.value = null; status.value = "Definition installed" } }, "Discard" to { portableDefinition.value = null }) }
                        MainActivityBridgeAppContent(this@MainActivity, prefs, remember(dbText.value) { Protocol.parse(dbText.value) }, lifecycleScope, onboard, tab, phrase, paramsText, compact, packetText, scanText, resultText, status, busy, imported, dbText, historyText, name, aliases, action, template, schema, weight, cacheable, editor, receiverUrl, pin, pairingCode, useReceiver, confirmRequest, portableDefinition, bitmap)()
                    }
                }
            }
        }
    }

    @Composable
    private fun Review(title: String, body: String, vararg actions: Pair<String, () -> Unit>) = Card(Modifier.fillMaxWidth().padding(8.dp)) {
        Text(title, Modifier.padding(12.dp, 8.dp), fontSize = 18.sp)
        Text(body, Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp), fontSize = 13.sp)
        Row { actions.forEach { (label, onClick) -> TextButton(onClick) { Text(label) } } }
    }

    @Composable
    fun Field(label: String, value: String, onValueChange: (String) -> Unit) = OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) })

    private fun matrix(text: String, size: Int) = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 2))
    fun qr(text: String): Bitmap = matrix(text, 512).let { m -> Bitmap.createBitmap(IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) Color.BLACK else Color.WHITE }, m.width, m.height, Bitmap.Config.ARGB_8888) }
    fun svg(text: String): ByteArray = matrix(text, 0).let { m ->
        val path = (0 until m.height).flatMap { y -> (0 until m.width).filter { x -> m[x, y] }.map { x -> "M${x},${y}h1v1h-1z" } }.joinToString("")
        "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 ${m.width} ${m.height}\" shape-rendering=\"crispEdges\"><rect width=\"100%\" height=\"100%\" fill=\"#fff\"/><path d=\"$path\"/></svg>".toByteArray()
    }
    private fun decode(picture: Bitmap): String {
        val pixels = IntArray(picture.width * picture.height).also { picture.getPixels(it, 0, picture.width, 0, 0, picture.width, picture.height) }
        return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))).text }.getOrElse { throw IllegalArgumentException("No QR code found in the picture") }
    }
    fun save(bytes: ByteArray, name: String) { pendingSave = bytes; createDocument.launch(name) }
    fun scanCamera() = takePicture.launch(null)
    fun shareQr(bitmap: Bitmap) {
        val file = File(cacheDir, "qr/command.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(this, "com.brarezo.ucprepeat.files", file)
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share QR"))
    }
    fun copy(text: String) = getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("output", text))
    fun shareText(text: String) = startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Share"))

    companion object {
        fun safe(status: MutableState<String>, block: () -> Unit) = try { block() } catch (e: Exception) { status.value = e.message ?: e.toString() }
        fun refresh(activity: MainActivity, dbTextState: MutableState<String>) { dbTextState.value = Protocol.canonical(activity.store.dictionary()) }
        fun background(scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<String>, action: () -> JSONObject, success: (JSONObject) -> Unit) {
            busy.value = true
            scope.launch { try { success(withContext(Dispatchers.IO) { action() }) } catch (e: Exception) { status.value = e.message ?: e.toString() } finally { busy.value = false } }
        }

        /** Checks the packet against db and sets an execution request pending for review. */
        fun request(db: JSONObject, packet: MutableState<String>, pending: MutableState<JSONObject?>, status: MutableState<String>, confirmed: Boolean) = safe(status) {
            val p = Protocol.parse(packet.value).also { Protocol.unpack(it, db) }
            pending.value = JSONObject().put("protocol", "ucp-repeat/1").put("type", "execution_request").put("request_id", UUID.randomUUID().toString()).put("packet", p).put("mode", "run").put("confirmed", confirmed)
            status.value = "Review the request before it runs"
        }

        fun perform(prefs: SharedPreferences, activity: MainActivity, useReceiver: MutableState<Boolean>, receiverUrl: MutableState<String>, pin: MutableState<String>, result: MutableState<String>, status: MutableState<String>, history: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, request: JSONObject) {
            prefs.edit().putString("last_request", Protocol.canonical(request)).apply()
            background(scope, busy, status, { if (useReceiver.value) activity.connection.call(receiverUrl.value, "/execute", request, pin.value).also(activity.store::recordRemote) else activity.store.execute(request) }) {
                result.value = it.toString(2); status.value = it.optString("label", it.optString("status")); history.value = JSONArray(activity.store.history()).toString(2)
            }
        }

        /** Scanned or typed packet text: a known definition opens Run, a new or changed one its review. */
        fun accept(db: JSONObject, packet: MutableState<String>, tab: MutableState<String>, status: MutableState<String>, portable: MutableState<JSONObject?>, text: String) = safe(status) {
            val p = Protocol.parse(text)
            val definition = Protocol.unpack(p, db).first
            val digest = Protocol.digest(definition)
            if (Protocol.definitions(db).none { Protocol.digest(it) == digest }) { portable.value = definition; status.value = "Review this definition before installing it" }
            else { packet.value = Protocol.canonical(p); tab.value = "Run"; status.value = "Packet accepted. Review before running." }
        }
    }
}

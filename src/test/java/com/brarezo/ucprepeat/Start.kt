/*
 * main sets the shots folder from its first argument, or target/shots without one, and runs
 * StartScreen through JUnitCore. It prints each failure's trace and exits with 0 on success and 1
 * otherwise.
 */
package com.brarezo.ucprepeat

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app under Robolectric, its host here, and saves its first screen as a PNG. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartScreen {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun firstScreen() {
        AndroidKeyStoreStub.install()
        // When the shots property is unset, File gets a null parent and resolves start.png against
        // the working directory; mkdirs creates the folder on a first run.
        val file = File(System.getProperty("shots"), "start.png").absoluteFile.apply { parentFile.mkdirs() }
        file.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(file)
    }
}

fun main(args: Array<String>) {
    System.setProperty("shots", args.firstOrNull() ?: "target/shots")
    val result = JUnitCore.runClasses(StartScreen::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

package com.welvevan.rutapro

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (mvn -B test -Dtest=Pantallazo): launches MainActivity from its
 * launcher intent with the server stand-in on loopback, prints the texts on screen and saves
 * target/pantalla.png. -Dchofer=7 opens a session first, so the route screen shows.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Pantallazo {
    @get:Rule val servidor = Servidor()
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun arrancar() {
        System.getProperty("chofer")?.let { servidor.entrar(it.toInt()) }
        val app = servidor.abrirApp()
        Thread.sleep(1500); ui.waitForIdle()
        ui.onAllNodes(hasAnyAncestor(isRoot())).fetchSemanticsNodes().forEach { n ->
            (n.config.getOrNull(SemanticsProperties.Text) ?: n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) })
                ?.forEach { println("  " + it.text) }
        }
        app.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File("target/pantalla.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("target/pantalla.png")
    }
}

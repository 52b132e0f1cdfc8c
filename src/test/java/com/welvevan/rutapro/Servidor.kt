package com.welvevan.rutapro

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.rules.ExternalResource

/** Starts the server stand-in (stubs/servidor.py) on a free loopback port and points Api at it. */
class Servidor : ExternalResource() {
    private var ajustes: (JSONObject) -> Unit = {}
    private lateinit var proceso: Process
    lateinit var url: String

    public override fun before() {
        val datos = JSONObject(File("stubs/datos.json").readText()).also(ajustes)
        val f = File.createTempFile("datos", ".json").apply { writeText(datos.toString()); deleteOnExit() }
        proceso = ProcessBuilder("python3", "stubs/servidor.py", "0", f.path).start()
        url = "http://127.0.0.1:" + proceso.inputStream.bufferedReader().readLine()
        System.setProperty("rutapro.funcion", "$url/funcion")
        System.setProperty("rutapro.web", url)
    }

    public override fun after() {
        abiertas.forEach { it.close() }
        parar()
    }

    /** Starts the stand-in again with its data changed (the PIN window, the version…). */
    fun con(cambios: (JSONObject) -> Unit) { parar(); ajustes = cambios; before() }

    /** Stops the stand-in: the app then has no server. */
    fun parar() { proceso.destroy(); proceso.waitFor() }

    private val abiertas = mutableListOf<ActivityScenario<MainActivity>>()

    /** Launches MainActivity from the launcher intent, as the host does; closed after the test. */
    fun abrirApp(): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val i = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return ActivityScenario.launch<MainActivity>(i).also { abiertas += it }
    }

    fun estado() = JSONObject(URL("$url/estado").readText())

    /** Opens a session through the protocol and stores it as the login screen does. */
    fun entrar(chofer: Int = 7, pin: String = "1234"): String {
        val r = Api.llamar(JSONObject().put("entrar", JSONObject.NULL).put("codigo", "AB12C").put("empleado", chofer).put("pin", pin))!!
        Datos(ApplicationProvider.getApplicationContext()).guardarSesion("AB12C", chofer, "Juan Pérez", r.getString("token"), "Colmado La Esquina")
        return r.getString("token")
    }

    /** Another device of the same driver delivers order [pedido] through the protocol. */
    fun entregarDesdeOtroAparato(pedido: String) {
        Api.llamar(JSONObject().put("entregar", Datos(ApplicationProvider.getApplicationContext()).token)
            .put("pedido", pedido).put("recibio", "Otra").put("firma", "data:image/png;base64,iVBORw0KGgo="))
    }
}

/** How many nodes show a text containing [texto]. */
fun ComposeTestRule.onAllNodesWithTextCount(texto: String) = onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().size

/** Waits up to 5 s for a text containing [texto], such as a server's answer. */
fun ComposeTestRule.ver(texto: String) = waitUntil(5000) { onAllNodesWithTextCount(texto) > 0 }

/** Scrolls to the node showing [texto] and taps it. */
fun ComposeTestRule.tocar(texto: String) = onNodeWithText(texto).performScrollTo().performClick()

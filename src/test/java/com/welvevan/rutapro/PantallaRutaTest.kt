package com.welvevan.rutapro

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** My deliveries, the PIN check, the update notice and logging out. */
@RunWith(AndroidJUnit4::class)
class PantallaRutaTest {
    @get:Rule val servidor = Servidor()
    @get:Rule val ui = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun abierto(): Intent? = shadowOf(app).nextStartedActivity

    @Test fun misEntregasConSusEstadosYEnlaces() {
        servidor.entrar()
        servidor.abrirApp()
        ui.ver("María Rodríguez")
        listOf("#101", "pendiente", "Calle 5 #12, Los Jardines", "Tel. 809-555-0101", "→ tomado", "✓ entregado y firmado")
            .forEach { ui.onNodeWithText(it).assertExists() }
        ui.onNodeWithText("Rosa Peña").assertDoesNotExist() // pedido de otro chofer
        ui.tocar("📞 Llamar")
        assertEquals("tel:+18095550101", abierto()!!.data.toString())
        ui.tocar("💬 WhatsApp")
        assertEquals("https://wa.me/18095550101?text=Hola, soy tu repartidor. Voy en camino con tu pedido.", abierto()!!.data.toString())
        ui.tocar("📍 Mapa")
        assertEquals("geo:0,0?q=Calle+5+12", abierto()!!.data.toString())

        // Otro aparato entrega el 102; «Recargar» lo muestra.
        servidor.entregarDesdeOtroAparato("102")
        ui.tocar("Recargar")
        ui.waitUntil(5000) { ui.onAllNodesWithTextCount("✓ entregado y firmado") == 2 }
    }

    @Test fun unDiaSinEntregas() {
        servidor.con { it.put("pedidos", JSONArray()) }
        servidor.entrar()
        servidor.abrirApp()
        ui.ver("No tienes entregas asignadas ahora.")
    }

    @Test fun pinVencidoSeConfirma() {
        servidor.con { it.put("ventana_seg", 2).put("intentos_max", 2) }
        servidor.entrar()
        Thread.sleep(2100)
        servidor.abrirApp()
        ui.ver("Confirma tu PIN")
        ui.onNodeWithText("María Rodríguez").assertDoesNotExist()
        ui.onNode(hasSetTextAction()).performTextInput("1234")
        ui.tocar("Aceptar PIN")
        ui.ver("María Rodríguez")
        ui.onNodeWithText("Confirma tu PIN").assertDoesNotExist()
        assertFalse(Datos(app).pedirPin)
    }

    @Test fun pinMaloYBloqueado() {
        servidor.con { it.put("ventana_seg", 0).put("intentos_max", 2) }
        servidor.entrar()
        servidor.abrirApp()
        ui.ver("Confirma tu PIN")
        ui.onNode(hasSetTextAction()).performTextInput("9999")
        ui.tocar("Aceptar PIN")
        ui.ver("PIN incorrecto o no se pudo verificar.")
        ui.tocar("Aceptar PIN")
        ui.ver("Demasiados intentos. Espera un rato.")
    }

    @Test fun avisoDeVersionNueva() {
        servidor.con { it.getJSONObject("version").put("versionCode", 4).put("versionName", "1.2.0") }
        servidor.entrar()
        servidor.abrirApp()
        ui.ver("Hay una versión nueva (1.2.0)")
        ui.tocar("Hay una versión nueva (1.2.0)")
        val i = abierto()!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("${servidor.url}/rutapro.apk", i.data.toString())
    }

    @Test fun laMismaVersionNoAvisa() {
        servidor.entrar()
        servidor.abrirApp()
        ui.ver("María Rodríguez")
        ui.onNodeWithText("Hay una versión nueva", substring = true).assertDoesNotExist()
    }

    @Test fun salirCierraLaSesion() {
        val token = servidor.entrar()
        servidor.abrirApp()
        ui.ver("María Rodríguez")
        ui.tocar("Salir")
        ui.ver("Código del negocio")
        assertNull(Datos(app).token)
        assertEquals("AB12C", Datos(app).codigo)
        assertEquals(401, Api.llamar(JSONObject().put("mi_dia", token))!!.getInt("http"))
    }
}

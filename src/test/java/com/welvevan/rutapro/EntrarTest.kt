package com.welvevan.rutapro

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EntrarTest {
    @get:Rule val servidor = Servidor()
    @get:Rule val ui = createEmptyComposeRule()
    private val d = Datos(ApplicationProvider.getApplicationContext())

    private fun tocar(texto: String) = ui.onNodeWithText(texto).performClick()

    private fun ver(texto: String) = ui.waitUntil(5000) { ui.onAllNodesWithTextCount(texto) > 0 }

    private fun codigo(c: String) {
        servidor.abrirApp()
        ui.onNodeWithText("Ej. AB12C").performTextInput(c)
        tocar("Seguir")
    }

    @Test fun codigoChoferYPinAbrenLaRuta() {
        codigo("AB12C")
        ver("Colmado La Esquina")
        tocar("← cambiar de negocio")
        tocar("Seguir")
        ver("Ana Gómez")
        tocar("Ana Gómez")
        tocar("← cambiar de chofer")
        tocar("Juan Pérez")
        ui.onNodeWithText("Tu PIN (el mismo de Colmado La Esquina)").assertExists()
        tocar("Entrar") // sin PIN no hace nada
        ui.onNode(hasSetTextAction()).performTextInput("12a34")
        tocar("Entrar")
        ver("Mis entregas")
        assertEquals(7, d.chofer)
        assertEquals("AB12C", d.codigo)
        assertEquals(1, servidor.estado().getInt("sesiones"))
    }

    @Test fun codigoDesconocidoYPinMalo() {
        codigo("ZZZZZ")
        ver("Ese código no es de ningún negocio.")
        ui.onNodeWithText("ZZZZZ").performTextReplacement("AB12C")
        tocar("Seguir")
        ver("Juan Pérez")
        tocar("Juan Pérez")
        ui.onNode(hasSetTextAction()).performTextInput("9999")
        tocar("Entrar")
        ver("PIN incorrecto")
        assertNull(d.token)
    }

    @Test fun sinServidorNoSePudoConectar() {
        servidor.parar()
        codigo("AB12C")
        ver("No se pudo conectar. Revisa el internet e intenta de nuevo.")
    }
}

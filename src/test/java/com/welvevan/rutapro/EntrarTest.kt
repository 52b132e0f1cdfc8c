package com.welvevan.rutapro

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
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

    private fun codigo(c: String) {
        servidor.abrirApp()
        ui.onNodeWithText("Ej. AB12C").performTextInput(c)
        ui.tocar("Seguir")
    }

    @Test fun codigoChoferYPinAbrenLaRuta() {
        codigo("AB12C")
        ui.ver("Colmado La Esquina")
        ui.tocar("← cambiar de negocio")
        ui.tocar("Seguir")
        ui.ver("Ana Gómez")
        ui.tocar("Ana Gómez")
        ui.tocar("← cambiar de chofer")
        ui.tocar("Juan Pérez")
        ui.onNodeWithText("Tu PIN (el mismo de Colmado La Esquina)").assertExists()
        ui.tocar("Entrar") // sin PIN no hace nada
        ui.onNode(hasSetTextAction()).performTextInput("12a34")
        ui.tocar("Entrar")
        ui.ver("Mis entregas")
        assertEquals(7, d.chofer)
        assertEquals("AB12C", d.codigo)
        assertEquals(1, servidor.estado().getInt("sesiones"))
    }

    @Test fun codigoDesconocidoYPinMalo() {
        codigo("ZZZZZ")
        ui.ver("Ese código no es de ningún negocio.")
        ui.onNodeWithText("ZZZZZ").performTextReplacement("AB12C")
        ui.tocar("Seguir")
        ui.ver("Juan Pérez")
        ui.tocar("Juan Pérez")
        ui.onNode(hasSetTextAction()).performTextInput("9999")
        ui.tocar("Entrar")
        ui.ver("PIN incorrecto")
        assertNull(d.token)
    }

    @Test fun sinServidorNoSePudoConectar() {
        servidor.parar()
        codigo("AB12C")
        ui.ver("No se pudo conectar. Revisa el internet e intenta de nuevo.")
    }
}

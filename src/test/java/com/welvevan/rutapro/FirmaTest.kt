package com.welvevan.rutapro

import android.util.Base64
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FirmaTest {
    @get:Rule val servidor = Servidor()
    @get:Rule val ui = createEmptyComposeRule()

    private fun firmar(pedido: Int, recibio: String) {
        servidor.entrar()
        servidor.abrirApp()
        ui.ver("María Rodríguez")
        ui.onAllNodesWithText("✓ Entregar y firmar")[pedido].performScrollTo().performClick()
        ui.onNodeWithText("Nombre de quien recibe").performTextInput(recibio)
    }

    private fun entrega(numero: String): JSONObject {
        val pedidos = servidor.estado().getJSONArray("pedidos")
        return (0 until pedidos.length()).map { pedidos.getJSONObject(it) }.first { it.getString("numero") == numero }
    }

    @Test fun firmaEscritaConCobro() {
        firmar(0, "María R.")
        ui.tocar("Escribir firma")
        ui.onNodeWithText("¿Cobraste RD$1,250.50?").assertExists()
        ui.tocar("Transferencia")
        ui.tocar("Firmar y entregar")
        ui.ver("✓ Pedido #101 entregado y firmado")
        ui.waitUntil(5000) { ui.onAllNodesWithTextCount("✓ entregado y firmado") == 2 }
        val p = entrega("101")
        assertEquals("firma", p.getString("metodo"))
        val e = p.getJSONObject("entrega")
        assertEquals("María R.", e.getString("recibio"))
        assertEquals("escrita", e.getString("modo"))
        assertEquals(true, e.getBoolean("cobro"))
        assertEquals("Transferencia", e.getString("metodo"))
    }

    @Test fun firmaDibujadaDe600x220() {
        firmar(1, "Pedro")
        ui.onNodeWithText("¿Cobraste", substring = true).assertDoesNotExist() // a crédito
        ui.onNodeWithText("Firma aquí con el dedo").performTouchInput { swipe(centerLeft, centerRight) }
        ui.tocar("Firmar y entregar")
        ui.ver("✓ Pedido #102 entregado y firmado")
        val e = entrega("102").getJSONObject("entrega")
        assertEquals("dibujada", e.getString("modo"))
        assertEquals(false, e.getBoolean("cobro"))
        val png = Base64.decode(e.getString("firma").removePrefix("data:image/png;base64,"), Base64.DEFAULT)
        assertEquals(600, ByteBuffer.wrap(png, 16, 4).int)
        assertEquals(220, ByteBuffer.wrap(png, 20, 4).int)
    }

    @Test fun unErrorDelServidorSeQuedaEnLaFirma() {
        firmar(0, "María")
        servidor.entregarDesdeOtroAparato("101")
        ui.tocar("Escribir firma")
        ui.tocar("Firmar y entregar")
        ui.ver("Ese pedido ya se entregó.")
        ui.onNodeWithText("Tu firma").assertExists()
        ui.tocar("Cancelar")
        ui.ver("Mis entregas")
    }
}

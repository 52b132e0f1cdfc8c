package com.welvevan.rutapro

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DatosTest {
    private val d = Datos(ApplicationProvider.getApplicationContext())

    @Test fun laColaGuardaLosUltimos2000YQuitaLosPrimeros() {
        for (i in 0..2001) d.guardarPunto(JSONObject().put("n", i))
        assertEquals(2000, d.cola().length())
        assertEquals(2, d.cola().getJSONObject(0).getInt("n"))
        d.quitarPrimeros(1999)
        assertEquals(2001, d.cola().getJSONObject(0).getInt("n"))
        d.quitarPrimeros(5)
        assertEquals(0, d.cola().length())
    }

    @Test fun salirBorraLaSesionYGuardaElCodigo() {
        d.guardarSesion("AB12C", 7, "Juan", "t0k", "Colmado")
        d.enRuta = true; d.pedirPin = true
        d.guardarPunto(JSONObject().put("lat", 1))
        assertTrue(d.logueado)
        d.salir()
        assertFalse(d.logueado)
        assertNull(d.token)
        assertFalse(d.enRuta || d.pedirPin)
        assertEquals(0, d.cola().length())
        assertEquals("AB12C", d.codigo)
    }
}

package com.welvevan.rutapro

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RutaTest {
    @get:Rule val servidor = Servidor()
    @get:Rule val ui = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val d = Datos(app)

    private fun fijar(lat: Double) {
        shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(31)) // the service asks for a fix every 30 s
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = -69.9; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        shadowOf(app.mainLooper).idle()
    }

    private fun esperar(que: () -> Boolean) {
        val fin = System.currentTimeMillis() + 5000
        while (!que() && System.currentTimeMillis() < fin) Thread.sleep(50)
        assertTrue(que())
    }

    @Test fun empezarEnviarYPararLaRuta() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        servidor.entrar()
        servidor.abrirApp()
        ui.onNodeWithText("Empezar ruta").performClick()
        assertTrue(d.enRuta)
        val pedido = shadowOf(app).nextStartedService
        assertEquals(RutaService::class.java.name, pedido.component!!.className)

        val servicio = Robolectric.buildService(RutaService::class.java, pedido).create().startCommand(0, 1).get()
        val aviso = shadowOf(servicio).lastForegroundNotification
        assertEquals("Ruta en curso", aviso.extras.getString("android.title"))
        assertEquals(MainActivity::class.java.name, shadowOf(aviso.contentIntent).savedIntent.component!!.className)
        ui.onNodeWithText("Último envío: todavía no", substring = true).assertExists()

        fijar(18.47)
        esperar { d.cola().length() == 0 }
        assertEquals(1, servidor.estado().getJSONObject("puntos").getJSONArray("7").length())
        ui.mainClock.advanceTimeBy(11_000)
        ui.onNodeWithText("Último envío: hace 0 min.", substring = true).assertExists()

        servidor.parar() // sin señal: el punto espera en la cola
        fijar(18.48)
        Thread.sleep(300)
        assertEquals(1, d.cola().length())
        ui.mainClock.advanceTimeBy(11_000)
        ui.onNodeWithText("1 puntos esperando señal", substring = true).assertExists()

        ui.onNodeWithText("Parar ruta").performClick()
        assertFalse(d.enRuta)
        assertEquals(RutaService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun elServidorPidePinYLosPuntosEsperan() {
        servidor.con { it.put("ventana_seg", 0) }
        servidor.entrar()
        Robolectric.buildService(RutaService::class.java).create()
        fijar(18.47)
        esperar { d.pedirPin }
        assertEquals(1, d.cola().length())
    }

    @Test fun sinUbicacionEmpezarPideElPermiso() {
        servidor.entrar()
        val act = servidor.abrirApp()
        ui.onNodeWithText("Empezar ruta").performClick()
        act.onActivity { assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(it).lastRequestedPermission.requestedPermissions) }
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(d.enRuta)
    }

    @Test fun alArrancarSigueLaRutaSoloConSesion() {
        d.enRuta = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(app.mainLooper).idle()
        assertNull(shadowOf(app).nextStartedService)
        servidor.entrar()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(app.mainLooper).idle()
        assertEquals(RutaService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        d.enRuta = false
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(app.mainLooper).idle()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun avisosDePermisos() {
        servidor.entrar()
        val act = servidor.abrirApp()
        fun pedido(): Array<String> { var p = emptyArray<String>(); act.onActivity { p = shadowOf(it).lastRequestedPermission.requestedPermissions }; return p }
        fun abierto(): Intent { var i: Intent? = null; act.onActivity { a -> i = generateSequence { shadowOf(a).nextStartedActivity }.first { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS } }; return i!! }
        fun volver() { act.moveToState(Lifecycle.State.STARTED); act.moveToState(Lifecycle.State.RESUMED); ui.waitForIdle() }

        ui.onNodeWithText("Falta permitir la ubicación").performScrollTo().performClick()
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in pedido())
        ui.onNodeWithText("Ubicación: «Permitir todo el tiempo»").assertDoesNotExist()
        ui.onNodeWithText("Permite las notificaciones").performScrollTo().performClick()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in pedido())
        ui.onNodeWithText("Batería: sin restricciones").performScrollTo().performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, abierto().action)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        volver()
        ui.onNodeWithText("Falta permitir la ubicación").assertDoesNotExist()
        ui.onNodeWithText("Permite las notificaciones").assertDoesNotExist()
        ui.onNodeWithText("Batería: sin restricciones").assertDoesNotExist()
        ui.onNodeWithText("Ubicación: «Permitir todo el tiempo»").performScrollTo().performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, abierto().action)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        volver()
        ui.onNodeWithText("Ubicación: «Permitir todo el tiempo»").assertDoesNotExist()
    }
}

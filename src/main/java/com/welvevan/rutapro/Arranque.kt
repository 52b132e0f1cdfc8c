package com.welvevan.rutapro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Si había una ruta en curso y hay sesión, reanuda el rastreo.
class Arranque : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val d = Datos(c)
        // A failure starting the service is swallowed so the receiver never crashes.
        if (d.enRuta && d.token != null) runCatching { RutaService.empezar(c) }
    }
}

package com.welvevan.rutapro

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Launches MainActivity from the launcher intent, as the host does. */
fun abrirApp(): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    return ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

@RunWith(AndroidJUnit4::class)
class InicioTest {
    @get:Rule val servidor = Servidor()
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun sinSesionAbreEntrar() {
        abrirApp()
        ui.onNodeWithText("RutaPro").assertExists()
        ui.onNodeWithText("Código del negocio").assertExists()
        ui.onNodeWithText("Seguir").assertIsNotEnabled()
        ui.onNodeWithText("Ej. AB12C").performTextInput("ab-12c")
        ui.onNodeWithText("AB12C").assertExists()
        ui.onNodeWithText("Seguir").assertIsEnabled()
    }

    @Test fun conSesionAbreLaRuta() {
        servidor.entrar()
        abrirApp()
        ui.onNodeWithText("Juan Pérez").assertExists()
        ui.onNodeWithText("Ruta detenida").assertExists()
    }
}

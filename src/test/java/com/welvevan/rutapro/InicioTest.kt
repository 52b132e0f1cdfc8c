package com.welvevan.rutapro

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class InicioTest {
    @get:Rule val servidor = Servidor()
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun sinSesionAbreEntrar() {
        servidor.abrirApp()
        ui.onNodeWithText("RutaPro").assertExists()
        ui.onNodeWithText("Código del negocio").assertExists()
        ui.onNodeWithText("Seguir").assertIsNotEnabled()
        ui.onNodeWithText("Ej. AB12C").performTextInput("ab-12c")
        ui.onNodeWithText("AB12C").assertExists()
        ui.onNodeWithText("Seguir").assertIsEnabled()
    }

    @Test fun conSesionAbreLaRuta() {
        servidor.entrar()
        servidor.abrirApp()
        ui.onNodeWithText("Juan Pérez").assertExists()
        ui.onNodeWithText("Ruta detenida").assertExists()
    }
}

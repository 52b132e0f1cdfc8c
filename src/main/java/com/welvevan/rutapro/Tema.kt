package com.welvevan.rutapro

import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

// Colores y letras de la app.
val Azul = Color(0xFF14365F)
val AzulClaro = Color(0xFF2F80ED)
val Ambar = Color(0xFFF2A900)
val Fondo = Color(0xFFF2F4F8)
val Verde = Color(0xFF1E8E3E)
val Rojo = Color(0xFFC0392B)
val Gris = Color(0xFF718096)

val Bebas = FontFamily(Font(R.font.bebas_neue))

private val Barlow = FontFamily(
    Font(R.font.barlow_regular),
    Font(R.font.barlow_semibold, FontWeight.SemiBold),
    Font(R.font.barlow_bold, FontWeight.Bold),
)

// Material typography with every text style in Barlow.
val Letras = Typography().run {
    Typography(
        displayLarge.copy(fontFamily = Barlow), displayMedium.copy(fontFamily = Barlow), displaySmall.copy(fontFamily = Barlow),
        headlineLarge.copy(fontFamily = Barlow), headlineMedium.copy(fontFamily = Barlow), headlineSmall.copy(fontFamily = Barlow),
        titleLarge.copy(fontFamily = Barlow), titleMedium.copy(fontFamily = Barlow), titleSmall.copy(fontFamily = Barlow),
        bodyLarge.copy(fontFamily = Barlow), bodyMedium.copy(fontFamily = Barlow), bodySmall.copy(fontFamily = Barlow),
        labelLarge.copy(fontFamily = Barlow), labelMedium.copy(fontFamily = Barlow), labelSmall.copy(fontFamily = Barlow),
    )
}

package com.welvevan.rutapro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Content of the text button below the sign-and-deliver button. */
@JvmField
val CobrarEnvasesContenido: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cobrar envases o rechazar en SuplidorPro",
        fontSize = 13.sp
    )
}

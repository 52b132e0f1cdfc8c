package com.welvevan.rutapro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Content of the "Firmar y entregar" button. */
@JvmField
val FirmarYEntregarContenido: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Draw,
        contentDescription = null
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = "Firmar y entregar",
        fontFamily = Bebas,
        fontSize = 21.sp,
        letterSpacing = 0.8.sp
    )
}

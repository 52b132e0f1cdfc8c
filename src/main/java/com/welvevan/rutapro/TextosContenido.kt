package com.welvevan.rutapro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Placeholder of the business-code field. */
@JvmField
val EjemploCodigoContenido: @Composable () -> Unit = { Text("Ej. AB12C") }

/** Content of the "cambiar de negocio" text button. */
@JvmField
val CambiarNegocioContenido: @Composable RowScope.() -> Unit = { Text("← cambiar de negocio") }

/** Content of the "cambiar de chofer" text button. */
@JvmField
val CambiarChoferContenido: @Composable RowScope.() -> Unit = { Text("← cambiar de chofer") }

/** Content of the "Salir" text button. */
@JvmField
val SalirContenido: @Composable RowScope.() -> Unit = { Text("Salir", color = Rojo) }

/** Content of the "Aceptar PIN" button. */
@JvmField
val AceptarPinContenido: @Composable RowScope.() -> Unit = { Text("Aceptar PIN") }

/** Content of an order's "Llamar" button. */
@JvmField
val LlamarContenido: @Composable RowScope.() -> Unit = { Text("📞 Llamar") }

package com.welvevan.rutapro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

private class MainActivityOnCreateContent(
    private val r: Int,
    private val activity: MainActivity,
) {
    @Composable
    fun Content() {
        // A new r value rebuilds the screen from scratch
        key(r) {
            // A null token shows the login screen, any token the route.
            if (activity.d.token == null) activity.PantallaEntrar() else activity.PantallaRuta()
        }
    }
}

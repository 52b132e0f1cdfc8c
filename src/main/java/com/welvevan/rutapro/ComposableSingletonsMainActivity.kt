package com.welvevan.rutapro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Cached composable lambdas used by MainActivity.kt. */
object ComposableSingletonsMainActivity {
    /**
     * lambda_1 takes no RowScope receiver, unlike lambda_2 to lambda_8, so it is cast to a
     * two-argument function of Composer and change flags.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-1503129253, false, EjemploCodigoContenido) as Function2<Composer, Int, Unit>
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(27986894, false, CambiarNegocioContenido) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(944809518, false, CambiarChoferContenido) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(849952838, false, SalirContenido) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(232379983, false, AceptarPinContenido) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1645517178, false, LlamarContenido) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Holds the "Firmar y entregar" row content. Each Int is the lambda's Compose group key, so
     * the keys must stay distinct within this object.
     */
    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-706589097, false, FirmarYEntregarContenido) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row content with only the 13 sp text-button label.
     */
    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(806029111, false, CobrarEnvasesContenido) as Function3<RowScope, Composer, Int, Unit>
}

package app.compat.ext

import android.util.Size
import android.util.SizeF
import androidx.annotation.RequiresApi

/**
 * Provee descomposicion de [Size] y [SizeF] en ancho y alto.
 */
@RequiresApi(21)
inline operator fun Size.component1(): Int = width

/**
 * Together with component1, this lets a Size be destructured as val (w, h) = size.
 */
@RequiresApi(21)
inline operator fun Size.component2(): Int = height

@RequiresApi(21)
inline operator fun SizeF.component1(): Float = width

@RequiresApi(21)
inline operator fun SizeF.component2(): Float = height

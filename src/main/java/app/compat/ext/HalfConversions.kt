package app.compat.ext

import android.util.Half
import androidx.annotation.RequiresApi

/**
 * Extension functions sobre `Short`, `Float`, `Double` y `String` para crear instancias de [Half].
 */

/**
 * Convierte este [Short] a un objeto [Half].
 *
 * @return El valor en fp16 convertido.
 */
@RequiresApi(26)
fun Short.toHalf(): Half = Half.valueOf(this)

/**
 * Convierte este [Float] a un objeto [Half].
 *
 * @return El valor en fp16 convertido.
 */
@RequiresApi(26)
fun Float.toHalf(): Half = Half.valueOf(this)

/**
 * Convierte este [String] a un objeto [Half].
 *
 * @return El valor en fp16 convertido.
 */
@RequiresApi(26)
fun String.toHalf(): Half = Half.valueOf(this)

/**
 * Convierte este [Double] a un objeto [Half].
 *
 * @return El valor en fp16 convertido.
 */
@RequiresApi(26)
fun Double.toHalf(): Half = Half.valueOf(this.toFloat())

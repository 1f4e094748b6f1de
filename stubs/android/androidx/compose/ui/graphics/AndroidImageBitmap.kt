// Stand-in for Compose Android's Bitmap.asImageBitmap, which the JVM build of Compose lacks: the
// bitmap's ARGB pixels copied into a Skia bitmap.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

fun Bitmap.asImageBitmap(): ImageBitmap {
    val argb = IntArray(width * height)
    getPixels(argb, 0, width, 0, 0, width, height)
    // BGRA_8888 in little-endian byte order is the ARGB int layout.
    val bytes = ByteArray(argb.size * 4)
    argb.forEachIndexed { i, c ->
        bytes[i * 4] = (c and 0xFF).toByte()
        bytes[i * 4 + 1] = ((c shr 8) and 0xFF).toByte()
        bytes[i * 4 + 2] = ((c shr 16) and 0xFF).toByte()
        bytes[i * 4 + 3] = ((c ushr 24) and 0xFF).toByte()
    }
    val skia = org.jetbrains.skia.Bitmap()
    skia.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
    skia.installPixels(bytes)
    return skia.asComposeImageBitmap()
}

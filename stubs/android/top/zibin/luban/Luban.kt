/** Replacement for top.zibin.luban (Luban image compression, not served): only the members this app calls. */
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Compresses images larger than [ignoreBy] KB: scaled down to at most [MAX_SIDE] pixels on the
 * longer side and written as JPEG (PNG when alpha is kept) into the target directory. Smaller
 * files, and files that are not images, come back unchanged (a Uri is first copied to a file).
 */
class Luban private constructor(private val context: Context) {
    private var focusAlpha = false
    private var ignoreSizeKb = 100
    private var targetDir: String? = null
    private val uris = ArrayList<Uri?>()
    private val files = ArrayList<File?>()

    fun setFocusAlpha(focusAlpha: Boolean): Luban {
        this.focusAlpha = focusAlpha
        return this
    }

    fun ignoreBy(sizeKb: Int): Luban {
        ignoreSizeKb = sizeKb
        return this
    }

    fun load(uri: Uri?): Luban {
        uris.add(uri)
        return this
    }

    fun load(file: File?): Luban {
        files.add(file)
        return this
    }

    fun setTargetDir(targetDir: String?): Luban {
        this.targetDir = targetDir
        return this
    }

    @Throws(IOException::class)
    fun get(): List<File> {
        val result = ArrayList<File>()
        for (uri in uris) {
            val input = uri?.let { context.contentResolver.openInputStream(it) }
                ?: throw IOException("cannot open $uri")
            result.add(compress(copyToFile(input)))
        }
        for (file in files) {
            if (file == null || !file.isFile) throw IOException("no file $file")
            result.add(compress(file))
        }
        return result
    }

    private fun outputDir(): File {
        // Without a target directory this stub writes straight into the cache directory, whereas
        // Luban itself uses a luban_disk_cache folder inside it.
        val dir = File(targetDir ?: context.cacheDir.absolutePath)
        dir.mkdirs()
        return dir
    }

    private fun newFile(suffix: String): File {
        return File(outputDir(), "luban_${System.currentTimeMillis()}_${(Math.random() * 1000).toInt()}$suffix")
    }

    private fun copyToFile(input: InputStream): File {
        val file = newFile(".img")
        input.use { i -> FileOutputStream(file).use { o -> i.copyTo(o) } }
        return file
    }

    private fun compress(source: File): File {
        if (source.length() <= ignoreSizeKb * 1024L) {
            return source
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return source
        }
        var sample = 1
        // The sample doubles until the longer side fits 1280 px, so 4000 px gives 2000, then 1000,
        // and a sample of 4; Luban instead derives its sample from the ratio of the two sides.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) {
            sample *= 2
        }
        // The EXIF orientation tag is never read here, whereas Luban rotates a JPEG by it.
        val bitmap = BitmapFactory.decodeFile(source.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return source
        val png = focusAlpha && bitmap.hasAlpha()
        val target = newFile(if (png) ".png" else ".jpg")
        FileOutputStream(target).use {
            bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, QUALITY, it)
        }
        bitmap.recycle()
        return if (target.length() in 1 until source.length()) target else source
    }

    companion object {
        private const val MAX_SIDE = 1280
        private const val QUALITY = 60

        @JvmStatic
        fun with(context: Context): Luban {
            return Luban(context)
        }
    }
}

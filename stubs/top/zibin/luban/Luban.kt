// Stand-in for the Luban image compressor (top.zibin.luban, not served by any registry), written from
// its callers: Luban.with(ctx).load(uri | file | path).ignoreBy(kb).setTargetDir(dir)
// .setCompressListener(listener).launch() compresses the picture off the main thread (sampled down so its
// long side is at most 1280 px, upright by its EXIF orientation, saved as JPEG at quality 60, or PNG if
// it has transparency) into the target directory; a picture of at most ignoreBy KB is kept as it is.
// The listener hears onStart, onSuccess(file) or onError(e) on the main thread.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayInputStream
import java.io.File

class Luban private constructor(private val context: Context) {
    private var source: Uri? = null
    private var ignoreKb = 100
    private var targetDir: String? = null
    private var listener: OnCompressListener? = null

    /**
     * Each load replaces the single source, whereas Luban keeps every loaded source and compresses
     * each in turn, with one onSuccess per file.
     */
    fun load(uri: Uri): Luban = apply { source = uri }
    fun load(file: File): Luban = apply { source = Uri.fromFile(file) }
    fun load(path: String): Luban = apply { source = Uri.fromFile(File(path)) }
    fun ignoreBy(kb: Int): Luban = apply { ignoreKb = kb }
    fun setTargetDir(dir: String): Luban = apply { targetDir = dir }
    fun setCompressListener(listener: OnCompressListener): Luban = apply { this.listener = listener }

    fun launch() {
        val main = Handler(Looper.getMainLooper())
        main.post { listener?.onStart() }
        Thread {
            try {
                val file = compress()
                main.post { listener?.onSuccess(file) }
            } catch (e: Throwable) {
                main.post { listener?.onError(e) }
            }
        }.start()
    }

    private fun compress(): File {
        val uri = source ?: throw IllegalStateException("nothing to compress")
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("cannot read $uri")
        val dir = File(targetDir ?: File(context.externalCacheDir ?: context.cacheDir, "luban_disk_cache").path)
        dir.mkdirs()
        val name = "${System.currentTimeMillis()}${(Math.random() * 1000).toInt()}"
        if (bytes.size <= ignoreKb * 1024L) {
            if (uri.scheme == "file") return File(uri.path!!)
            return File(dir, "$name.${if (isPng(bytes)) "png" else "jpg"}").apply { writeBytes(bytes) }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("not a picture: $uri")
        var sample = 1
        // Halves until the long side is at most 1280 px; Luban picks its sample size from the
        // ratio of both sides instead, so the sizes differ.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IllegalArgumentException("cannot decode $uri")
        val degrees = try {
            when (ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            0
        }
        if (degrees != 0) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
        }
        // Luban writes JPEG unless setFocusAlpha(true) was called; this stub picks PNG by itself
        // whenever the bitmap has alpha.
        val png = bitmap.hasAlpha()
        val out = File(dir, "$name.${if (png) "png" else "jpg"}")
        out.outputStream().use { bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 60, it) }
        return out
    }

    private fun isPng(bytes: ByteArray) = bytes.size > 4 && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte()

    companion object {
        private const val MAX_SIDE = 1280

        @JvmStatic
        fun with(context: Context) = Luban(context.applicationContext ?: context)
    }
}

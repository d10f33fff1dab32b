// Stand-in for the crop screen of uCrop (com.yalantis.ucrop, not served by any registry): started by
// UCrop.start, it crops the centre of the source picture to the asked aspect ratio (upright by its EXIF
// orientation), scales it down to the maximum result size, writes it to the destination Uri (PNG for a
// .png name, else JPEG) and returns RESULT_OK with the destination, or UCrop.RESULT_ERROR.
// Manifest: <activity android:name="com.yalantis.ucrop.UCropActivity"
//           android:theme="@android:style/Theme.Translucent.NoTitleBar" />
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import kotlin.math.max
import kotlin.math.min

class UCropActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.hasExtra(UCrop.EXTRA_STATUS_BAR_COLOR)) {
            window.statusBarColor = intent.getIntExtra(UCrop.EXTRA_STATUS_BAR_COLOR, 0)
        }
        if (savedInstanceState != null) return
        Thread {
            val result = try {
                val size = crop(intent)
                Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI))
                    .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, size.first)
                    .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, size.second) to RESULT_OK
            } catch (e: Throwable) {
                Intent().putExtra(UCrop.EXTRA_ERROR, e) to UCrop.RESULT_ERROR
            }
            Handler(Looper.getMainLooper()).post {
                setResult(result.second, result.first)
                finish()
            }
        }.start()
    }

    /** Writes the cropped picture and gives its width and height. */
    private fun crop(intent: Intent): Pair<Int, Int> {
        val source = intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI) ?: error("no source picture")
        val destination = intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI) ?: error("no destination")
        val ratioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f)
        val ratioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f)
        val maxW = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0)
        val maxH = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0)

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(source).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) error("not a picture: $source")
        // Decode at a reduced size that still covers the largest asked result side.
        val target = max(max(maxW, maxH), 1).takeIf { maxW > 0 && maxH > 0 } ?: 2048
        var sample = 1
        while (min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= target) sample *= 2
        var bitmap = contentResolver.openInputStream(source).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("cannot decode $source")

        val degrees = try {
            contentResolver.openInputStream(source)!!.use {
                when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }
            }
        } catch (e: Exception) {
            0
        }
        if (degrees != 0) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
        }

        // The largest centred area with the asked aspect ratio.
        var w = bitmap.width
        var h = bitmap.height
        if (ratioX > 0f && ratioY > 0f) {
            if (w * ratioY > h * ratioX) w = (h * ratioX / ratioY).toInt() else h = (w * ratioY / ratioX).toInt()
        }
        var cropped = Bitmap.createBitmap(bitmap, (bitmap.width - w) / 2, (bitmap.height - h) / 2, max(w, 1), max(h, 1))
        if (maxW > 0 && maxH > 0 && (cropped.width > maxW || cropped.height > maxH)) {
            val scale = min(maxW.toFloat() / cropped.width, maxH.toFloat() / cropped.height)
            cropped = Bitmap.createScaledBitmap(cropped, max((cropped.width * scale).toInt(), 1), max((cropped.height * scale).toInt(), 1), true)
        }

        // uCrop takes the output format from its options, JPEG by default, whatever the file name;
        // this stub writes PNG when the destination name ends in .png and JPEG otherwise.
        val png = destination.lastPathSegment.orEmpty().endsWith(".png", ignoreCase = true)
        contentResolver.openOutputStream(destination, "wt").use { out ->
            out ?: error("cannot write $destination")
            cropped.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, out)
        }
        return cropped.width to cropped.height
    }
}

// Stand-in for the uCrop image cropper (com.yalantis.ucrop, not served by any registry), written from
// its callers: UCrop.of(source, destination).withOptions(..).withAspectRatio(x, y).withMaxResultSize(w, h)
// .start(activity) opens UCropActivity, which crops the centre of the picture to the aspect ratio, scales
// it down to the maximum size and writes it to destination; the caller's onActivityResult gets
// REQUEST_CROP and reads the written file's Uri with UCrop.getOutput(data).
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment

class UCrop private constructor(source: Uri?, destination: Uri) {
    private val extras = Bundle().apply {
        putParcelable(EXTRA_INPUT_URI, source)
        putParcelable(EXTRA_OUTPUT_URI, destination)
    }

    fun withOptions(options: Options): UCrop = apply { extras.putAll(options.bundle) }

    fun withAspectRatio(x: Float, y: Float): UCrop = apply {
        extras.putFloat(EXTRA_ASPECT_RATIO_X, x)
        extras.putFloat(EXTRA_ASPECT_RATIO_Y, y)
    }

    fun withMaxResultSize(width: Int, height: Int): UCrop = apply {
        extras.putInt(EXTRA_MAX_SIZE_X, width)
        extras.putInt(EXTRA_MAX_SIZE_Y, height)
    }

    fun getIntent(activity: Activity): Intent = Intent(activity, UCropActivity::class.java)
        .putExtras(extras)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    fun start(activity: Activity, requestCode: Int = REQUEST_CROP) =
        activity.startActivityForResult(getIntent(activity), requestCode)

    fun start(fragment: Fragment, requestCode: Int = REQUEST_CROP) =
        fragment.startActivityForResult(getIntent(fragment.requireActivity()), requestCode)

    /** Settings of the crop screen. */
    class Options {
        // Only these four settings can be set here; uCrop's Options has many more, such as
        // compression format and quality, which this stub cannot set.
        val bundle = Bundle()

        fun setStatusBarColor(color: Int) = bundle.putInt(EXTRA_STATUS_BAR_COLOR, color)
        fun setToolbarColor(color: Int) = bundle.putInt(EXTRA_TOOLBAR_COLOR, color)
        fun setToolbarWidgetColor(color: Int) = bundle.putInt(EXTRA_TOOLBAR_WIDGET_COLOR, color)
        fun setHideBottomControls(hide: Boolean) = bundle.putBoolean(EXTRA_HIDE_BOTTOM_CONTROLS, hide)
    }

    companion object {
        const val REQUEST_CROP = 69
        const val RESULT_ERROR = 96
        const val EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri"
        const val EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri"
        const val EXTRA_OUTPUT_IMAGE_WIDTH = "com.yalantis.ucrop.ImageWidth"
        const val EXTRA_OUTPUT_IMAGE_HEIGHT = "com.yalantis.ucrop.ImageHeight"
        const val EXTRA_ERROR = "com.yalantis.ucrop.Error"
        const val EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX"
        const val EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY"
        const val EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX"
        const val EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY"
        const val EXTRA_STATUS_BAR_COLOR = "com.yalantis.ucrop.StatusBarColor"
        const val EXTRA_TOOLBAR_COLOR = "com.yalantis.ucrop.ToolbarColor"
        const val EXTRA_TOOLBAR_WIDGET_COLOR = "com.yalantis.ucrop.UcropToolbarWidgetColor"
        const val EXTRA_HIDE_BOTTOM_CONTROLS = "com.yalantis.ucrop.HideBottomControls"

        @JvmStatic
        fun of(source: Uri?, destination: Uri) = UCrop(source, destination)

        @JvmStatic
        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)

        @JvmStatic
        fun getError(intent: Intent): Throwable? = intent.getSerializableExtra(EXTRA_ERROR) as? Throwable
    }
}

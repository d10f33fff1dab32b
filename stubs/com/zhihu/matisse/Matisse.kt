// Stand-in for the Matisse image picker (com.zhihu.matisse, not served by any registry), written from
// its callers: Matisse.from(activity).choose(MimeType.ofImage()).maxSelectable(n).forResult(code) lets
// the user pick pictures with the system's picker (ACTION_GET_CONTENT); Matisse.obtainResult(data)
// reads the chosen Uris back from the activity result.
package com.zhihu.matisse

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

enum class MimeType(val mime: String) {
    JPEG("image/jpeg"), PNG("image/png"), GIF("image/gif"), BMP("image/bmp"), WEBP("image/webp");

    companion object {
        fun ofImage(): Set<MimeType> = values().toSet()
    }
}

class Matisse private constructor(private val activity: Activity?, private val fragment: Fragment?) {

    fun choose(mimeTypes: Set<MimeType>): SelectionCreator = SelectionCreator(mimeTypes)

    inner class SelectionCreator internal constructor(private val mimeTypes: Set<MimeType>) {
        private var maxSelectable = 1

        // Matisse throws IllegalArgumentException when count is below one; this stub accepts any
        // count, and anything up to 1 means single choice.
        fun maxSelectable(count: Int): SelectionCreator = apply { maxSelectable = count }

        /** Opens the system's picker; the result comes back to onActivityResult with requestCode. */
        fun forResult(requestCode: Int) {
            // Matisse shows its own gallery screen here rather than the system's picker.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(if (mimeTypes.size == 1) mimeTypes.first().mime else "image/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.map { it.mime }.toTypedArray())
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1)
            if (fragment != null) fragment.startActivityForResult(intent, requestCode)
            else activity?.startActivityForResult(intent, requestCode)
        }
    }

    companion object {
        @JvmStatic
        fun from(activity: Activity) = Matisse(activity, null)

        @JvmStatic
        fun from(fragment: Fragment) = Matisse(fragment.activity, fragment)

        /** The Uris the user chose: the result's data Uri, or each item of its clip data. */
        @JvmStatic
        fun obtainResult(data: Intent?): List<Uri> {
            val uris = mutableListOf<Uri>()
            val clip = data?.clipData
            if (clip != null) {
                for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
            }
            data?.data?.let { if (it !in uris) uris.add(0, it) }
            return uris
        }
    }
}

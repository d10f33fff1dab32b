// Stand-in for MediaStoreCompat of the Matisse picker (com.zhihu.matisse, not served by any registry),
// written from its callers: dispatchCaptureIntent starts the system camera writing into a new MediaStore
// image (a content Uri, so no FileProvider is needed); currentPhotoUri is that picture afterwards.
package com.zhihu.matisse.internal.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.fragment.app.Fragment

class MediaStoreCompat(private val activity: Activity, private val fragment: Fragment? = null) {
    var currentPhotoUri: Uri? = null
        private set

    /**
     * Matisse's own version saves to a file shared through the FileProvider set by
     * setCaptureStrategy, which this stub lacks; here the picture becomes a MediaStore entry in
     * the shared gallery.
     */
    fun dispatchCaptureIntent(context: Context, requestCode: Int) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "JPEG_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        val uri = try {
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            Log.e("MediaStoreCompat", "cannot create the picture", e)
            null
        } ?: return
        currentPhotoUri = uri
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            if (fragment != null) fragment.startActivityForResult(intent, requestCode)
            else activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Log.e("MediaStoreCompat", "no camera app", e)
            context.contentResolver.delete(uri, null, null)
            currentPhotoUri = null
        }
    }
}

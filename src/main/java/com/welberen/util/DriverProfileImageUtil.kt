package com.welberen.util

import android.content.Context
import android.net.Uri

object DriverProfileImageUtil {

    /**
     * Copies the image at [sourceUri] into internal storage as the driver avatar
     * and returns the result of the save.
     */
    fun saveImageToInternalStorage(context: Context, sourceUri: Uri): String? {
        // Every avatar uses the same fixed name. The result, including null, is passed through
        // unchanged.
        return MediaBackupUtil.saveMediaToInternalStorage(context, sourceUri, "driver_profile_avatar")
    }
}

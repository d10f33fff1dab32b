/*
 * Measures and empties the app's internal and external cache directories.
 */
package com.zalmevik.baseutils.util

import android.content.Context
import java.io.File
import java.util.Locale

/** Size and clearing of the app's cache folders (internal and external). */
object MyDataCleanManager {

    /**
     * externalCacheDir is null when external storage is not available, and is then dropped.
     */
    private fun cacheDirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)

    /**
     * Recursive; a directory that cannot be listed counts as 0.
     */
    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()

    fun getTotalCacheSize(context: Context): String = formatSize(cacheDirs(context).sumOf { sizeOf(it) })

    fun clearAllCache(context: Context) {
        // Deletes the contents but keeps the cache directories themselves.
        cacheDirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    fun formatSize(size: Long): String {
        val kb = size / 1024.0
        return when {
            size == 0L -> "0KB"
            // 500 gives "500B", 1536 gives "1.50KB" and 3145728 gives "3.00MB". Locale.US keeps
            // the decimal point a dot.
            kb < 1 -> "${size}B"
            kb < 1024 -> String.format(Locale.US, "%.2fKB", kb)
            kb < 1024 * 1024 -> String.format(Locale.US, "%.2fMB", kb / 1024)
            else -> String.format(Locale.US, "%.2fGB", kb / 1024 / 1024)
        }
    }
}

/*
 * Opens a media picker screen and hands the picked files back through a callback. A caller builds
 * a Config with the chained of…, crop and cropOutFormat methods, then calls openAlbum. openAlbum
 * first prepares the cache folder once per process, stores the callback in shared state and starts
 * PhotoPickerActivity with the config values as intent extras. handleDataCallback delivers a
 * result list on the UI thread and clears the stored callback. checkPicMime separately sniffs a
 * file's leading bytes on a worker thread.
 */
package com.lorlabex.tools.photo_picker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Size
import com.lorlabex.tools.FileUtil
import com.lorlabex.tools.KGLog
import com.lorlabex.tools.ThreadUtil
import java.io.File
import java.io.FileInputStream
import kotlin.io.use

object PhotoHelper {

    const val TAG = "sdk-log-PhotoPicker"

    const val MEDIA_IMAGE = "image"
    const val MEDIA_VIDEO = "video"
    const val MEDIA_ALL = "all"

    /**
     * The file path is fixed at construction as outDir/fileName; fileValid only checks that this
     * path is an existing regular file.
     */
    class MediaInfo internal constructor(internal val fromUri: Uri, @JvmField val fileName: String, @JvmField val size: Long, outDir: File) {
        @JvmField
        val file: File = File(outDir, fileName)

        fun fileValid(): Boolean {
            return file.exists() && file.isFile
        }

        override fun toString(): String {
            return "MediaInfo(fromUri=$fromUri, fileName='$fileName', size=$size, file=$file)"
        }
    }

    fun interface ICallback<T> {
        fun onResult(t: T)
    }

    class Config {
        internal var mediaType: String? = null

        internal var count = 1

        /**
         * Cropping applies only to a single image pick with a positive size: ofImage(1).crop(300,
         * 300) gives true, but ofImage(3).crop(300, 300) or ofVideo().crop(300, 300) gives false.
         */
        internal val isCrop: Boolean
            get() = mediaType == MEDIA_IMAGE && count == 1 && cropRequested

        internal var cropOutFormat: String? = "jpg"
        internal var cropWidth = 0
        internal var cropHeight = 0
        private var cropRequested = false

        fun ofImage(count: Int = 1): Config {
            this.count = fixCount(count)
            this.mediaType = MEDIA_IMAGE
            return this
        }

        fun ofVideo(count: Int = 1): Config {
            this.count = fixCount(count)
            this.mediaType = MEDIA_VIDEO
            return this
        }

        fun ofAll(count: Int = 1): Config {
            this.count = fixCount(count)
            this.mediaType = MEDIA_ALL
            return this
        }

        fun ofCustom(mimeType: String, count: Int = 1): Config {
            this.count = fixCount(count)
            this.mediaType = mimeType
            return this
        }

        fun cropOutFormat(suffix: String?): Config {
            this.cropOutFormat = suffix
            return this
        }

        fun crop(width: Int, height: Int): Config {
            this.cropWidth = width
            this.cropHeight = height
            // A zero or negative side turns cropping off, even though the width and height are
            // still stored and sent as extras.
            this.cropRequested = width > 0 && height > 0
            return this
        }

        fun crop(size: Size): Config {
            return crop(size.width, size.height)
        }

        fun openAlbum(activity: Activity, iCallback: ICallback<List<MediaInfo>>?) {
            PhotoHelper.openAlbum(activity, this, iCallback)
        }

        override fun toString(): String {
            return "Config(mediaType=$mediaType, count=$count, isCrop=$isCrop, cropWidth=$cropWidth, cropHeight=$cropHeight)"
        }

        /**
         * Counts below 1 are clamped to 1, so ofImage(0) or ofImage(-5) picks one item; there is
         * no upper bound.
         */
        private fun fixCount(count: Int): Int {
            return if (count < 1) {
                1
            } else {
                count
            }
        }

    }

    private var mEnvReady = false

    /**
     * This is a single shared slot, so a second openAlbum before results arrive replaces the first
     * caller's callback.
     */
    private var mCallback: ICallback<List<MediaInfo>>? = null

    @JvmStatic
    fun checkPicMime(filePath: String, iBack: ICallback<String>) {
        // Every outcome, including a read error, is posted to the UI thread; an empty string means
        // the type was not recognised or the file could not be read.
        ThreadUtil.start {
            kotlin.runCatching {
                FileInputStream(filePath).use { fis ->
                    val header = ByteArray(8)
                    // Bytes that are not read stay zero, so an empty file falls through to the
                    // empty result.
                    fis.read(header, 0, 8)
                    fis.close()
                    // Match PNG and JPEG file signatures
                    when {
                        header[0] == 0x89.toByte() && header[1] == 0x50.toByte() && header[2] == 0x4E.toByte() && header[3] == 0x47.toByte() -> ThreadUtil.runOnUI { iBack.onResult("PNG") }
                        header[0] == 0xFF.toByte() && header[1] == 0xD8.toByte() && header[2] == 0xFF.toByte() -> ThreadUtil.runOnUI { iBack.onResult("JPG") }
                        else -> ThreadUtil.runOnUI { iBack.onResult("") }
                    }
                }
            }.onFailure {
                ThreadUtil.runOnUI { iBack.onResult("") }
            }
        }
    }

    @JvmStatic
    fun openAlbum(activity: Activity, config: Config, iCallback: ICallback<List<MediaInfo>>?) {
        KGLog.d(TAG, "PhotoHelper::openAlbum > $config")
        // The callback is stored and the activity started only after the folder is ready, back on
        // the UI thread.
        initTmpDir(activity) {
            mCallback = iCallback

            Intent(activity, PhotoPickerActivity::class.java)
                .also {
                    // mediaType is null here if none of the of… methods was called.
                    it.putExtra("media_type", config.mediaType)
                    it.putExtra("count", config.count)
                    it.putExtra("is_crop", config.isCrop)
                    it.putExtra("crop_width", config.cropWidth)
                    it.putExtra("crop_height", config.cropHeight)
                    it.putExtra("crop_format", config.cropOutFormat)
                }.also {
                    activity.startActivity(it)
                }
        }
    }

    internal fun tmpDir(context: Context): File {
        return FileUtil.getAppCacheDir(context, "sdk.photo.picker")
    }

    internal fun handleDataCallback(list: List<MediaInfo>) {
        ThreadUtil.runOnUI {
            // Clearing after delivery makes each callback fire at most once; a later list without
            // a new openAlbum is dropped.
            mCallback?.onResult(list)
            mCallback = null
        }
    }

    /**
     * The first call deletes and recreates the cache folder on a worker thread, which removes
     * files left from earlier runs; later calls go straight to done on the UI thread.
     */
    private fun initTmpDir(activity: Activity, done: () -> Unit) {
        if (mEnvReady) {
            ThreadUtil.runOnUI { done() }
            return
        }

        ThreadUtil.start {
            val dir = tmpDir(activity)
            FileUtil.delete(dir)
            FileUtil.createFolder(dir)
            mEnvReady = true
            ThreadUtil.runOnUI { done() }
        }
    }
}

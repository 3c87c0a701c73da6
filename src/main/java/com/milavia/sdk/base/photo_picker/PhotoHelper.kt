/*
 * Gathers photo-picker helpers in one singleton: an image type check by file header, a fluent
 * Config, and the launch of PhotoPickerActivity with one stored callback. openAlbum first prepares
 * the cache directory through initTmpDir. It then stores the callback and starts the picker with
 * the Config values as Intent extras. The picker returns its list through handleDataCallback,
 * which delivers it on the UI thread and clears the callback. checkPicMime reads on a worker
 * thread and always answers on the UI thread.
 */
package com.milavia.sdk.base.photo_picker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Size
import com.milavia.sdk.base.log.FunLog
import com.milavia.sdk.base.utils.FunFileUtil
import com.milavia.sdk.base.utils.thread.ThreadUtil
import java.io.File
import java.io.FileInputStream

public object PhotoHelper {

    const val TAG: String = "PhotoPicker"

    const val MEDIA_ALL: String = "all"
    const val MEDIA_IMAGE: String = "image"
    const val MEDIA_VIDEO: String = "video"

    /**
     * One slot only: a second openAlbum before a result arrives replaces the first caller's
     * callback.
     */
    private var mCallback: ICallback<List<MediaInfo>>? = null

    /**
     * 检测图片的 MIME 类型
     */
    @JvmStatic
    public fun checkPicMime(filePath: String, iBack: ICallback<String>) {
        // Reading runs through ThreadUtil.exec; every outcome is posted back through runOnUI,
        // including an exception from opening or reading, which the onFailure branch handles.
        ThreadUtil.exec {
            runCatching {
                FileInputStream(filePath).use { fis ->
                    val buffer = ByteArray(8)
                    // An empty or very short file leaves the unread buffer bytes at 0, so neither
                    // header matches and the else branch answers "".
                    fis.read(buffer, 0, buffer.size)
                    fis.close()

                    when {
                        // PNG 文件头：0x89 0x50 0x4E 0x47
                        buffer[0] == 0x89.toByte() && buffer[1] == 0x50.toByte() &&
                                buffer[2] == 0x4E.toByte() && buffer[3] == 0x47.toByte() -> {
                            ThreadUtil.runOnUI {
                                iBack.onResult("PNG")
                            }
                        }
                        // JPG 文件头：0xFF 0xD8 0xFF
                        buffer[0] == 0xFF.toByte() && buffer[1] == 0xD8.toByte() &&
                                buffer[2] == 0xFF.toByte() -> {
                            ThreadUtil.runOnUI {
                                iBack.onResult("JPG")
                            }
                        }

                        else -> {
                            ThreadUtil.runOnUI {
                                iBack.onResult("")
                            }
                        }
                    }
                }
            }.onFailure {
                ThreadUtil.runOnUI {
                    iBack.onResult("")
                }
            }
        }
    }

    /**
     * open photo picker<br>
     *
     * for example:
     * ```
     * val config = PhotoHelper.Config()
     *                     .ofImage(20)
     *                     .crop(Size(100, 100))
     * PhotoHelper.openAlbum(this, config, object : PhotoHelper.ICallback<List<PhotoHelper.MediaInfo>> {
     *      override fun onResult(data: List<PhotoHelper.MediaInfo>) {
     *          // handle picker data
     *      }
     * })
     * ```
     *
     * @param activity Activity
     * @param config Config, media config
     * @param iCallback receive picker data
     */
    @JvmStatic
    public fun openAlbum(
        activity: Activity, config: Config, iCallback: ICallback<List<MediaInfo>>?
    ) {
        FunLog.d("$TAG >> PhotoHelper::openAlbum > {1}", config)
        // The callback and Intent are set inside done, which runs on the UI thread once the
        // directory is ready.
        initTmpDir(activity) {
            this.mCallback = iCallback
            val intent = Intent(activity, PhotoPickerActivity::class.java)
            intent.putExtra("media_type", config.mediaType)
            intent.putExtra("count", config.count)
            intent.putExtra("is_crop", config.isCrop)

            // Sizes are sent even when isCrop is false, e.g. after crop(0, 100).
            intent.putExtra("crop_width", config.cropWidth)
            intent.putExtra("crop_height", config.cropHeight)

            intent.putExtra("crop_format", config.cropOutFormat)
            activity.startActivity(intent)
        }
    }

    internal fun handleDataCallback(list: List<MediaInfo>) {
        ThreadUtil.runOnUI {
            // Clearing after delivery means a later call without a new openAlbum reaches no one.
            mCallback?.onResult(list)
            mCallback = null
        }
    }

    /**
     * 照片选择用的文件目录
     */
    internal fun tmpDir(context: Context): File {
        return FunFileUtil.getAppCacheDir(context, "sdk.photo.picker")
    }

    /**
     * Set once the directory has been wiped and recreated and never reset, so only the first
     * openAlbum in a process clears earlier files.
     */
    private var mEnvReady = false

    /**
     * 清除文件之类的操作
     */
    private fun initTmpDir(context: Context, done: () -> Unit) {
        if (mEnvReady) {
            ThreadUtil.runOnUI {
                done()
            }
        } else {
            // Deleting and recreating run off the UI thread; in both branches done still runs on
            // the UI thread.
            ThreadUtil.exec {
                val tmpDir = tmpDir(context)
                FunFileUtil.deleteFolder(tmpDir)
                FunFileUtil.mkDirs(tmpDir)
                mEnvReady = true
                ThreadUtil.runOnUI {
                    done()
                }
            }
        }
    }

    public class Config {
        internal var mediaType: String? = null
            private set
        internal var count: Int = 1
            private set
        /**
         * Kept apart from the sizes so isCrop is derived when read, whatever order ofImage and
         * crop are called in.
         */
        private var cropRequested = false

        /**
         * Example: ofImage(20).crop(100, 100) gives false because count is 20, while
         * ofImage().crop(100, 100) gives true. ofVideo and ofAll never crop, and ofCustom crops
         * only when its mimeType equals "image".
         */
        internal val isCrop: Boolean
            get() = mediaType == MEDIA_IMAGE && count == 1 && cropRequested

        internal var cropWidth = 0
            private set
        internal var cropHeight = 0
            private set

        /**
         * cropOutFormat 裁切输出图片文件格式
         */
        internal var cropOutFormat: String? = "png"
            private set

        fun ofImage(count: Int = 1): Config {
            checkCount(count)
            mediaType = MEDIA_IMAGE
            return this
        }

        fun ofVideo(count: Int = 1): Config {
            checkCount(count)
            mediaType = MEDIA_VIDEO
            return this
        }

        fun ofAll(count: Int = 1): Config {
            checkCount(count)
            mediaType = MEDIA_ALL
            return this
        }

        fun ofCustom(mimeType: String, count: Int = 1): Config {
            checkCount(count)
            mediaType = mimeType
            return this
        }

        /**
         * 裁剪图片大小 <br>
         * default : 0 不裁切
         */
        fun crop(width: Int, height: Int): Config {
            this.cropWidth = width
            this.cropHeight = height
            // A zero or negative side turns cropping off, though both sizes are still stored.
            cropRequested = width > 0 && height > 0
            return this
        }

        /**
         * Sizes class android 5.0以上才有，低版本不适用
         */
        fun crop(size: Size): Config {
            return crop(size.width, size.height)
        }

        /**
         * cropOutFormat 裁切输出图片文件格式
         */
        fun cropOutFormat(suffix: String?): Config {
            // null is accepted and passed to the picker as is.
            this.cropOutFormat = suffix
            return this
        }

        private fun checkCount(count: Int) {
            // Throws before mediaType is set, so a bad count leaves the Config unchanged.
            if (count < 1) {
                throw IllegalArgumentException("The 'count' cannot be less than 1")
            }
            this.count = count
        }

        override fun toString(): String {
            return "Config(mediaType=$mediaType, count=$count, isCrop=$isCrop, cropWidth=$cropWidth, cropHeight=$cropHeight, cropOutFormat=$cropOutFormat)"
        }
    }

    public interface ICallback<T> {
        public fun onResult(data: T)
    }

    public class MediaInfo(fromUri: Uri, fileName: String, size: Long, outDir: File) {

        internal val fromUri = fromUri

        /**
         * file name, with format
         */
        @JvmField
        val fileName = fileName

        /**
         * file size, byte unit
         */
        @JvmField
        val size = size

        /**
         * Only the path outDir/fileName is formed here; nothing is created or written.
         */
        @JvmField
        val file: File = File(outDir, fileName)
        /**
         * True only when that path exists and is a regular file, not a directory.
         */
        fun fileValid(): Boolean {
            return file.exists() && file.isFile
        }

        override fun toString(): String {
            return "MediaInfo(fromUri=$fromUri, fileName='$fileName', size=$size, file=$file)"
        }
    }
}

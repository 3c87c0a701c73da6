/*
 * Runs a transparent screen that opens the system visual media picker, copies each chosen item
 * into a private temporary directory and reports the resulting MediaInfo list to
 * PhotoHelper.handleDataCallback. onCreate reads the request from Intent extras and registers the
 * picker contract. Picked URIs go through batchHandleUri, which queries each name and size,
 * rejects names that resolve outside outDir() and copies the stream to a file. In crop mode the
 * first copied image is sent to the system crop action through mCropLauncher, whose result goes to
 * the callback stored in mCropCallback. Every path ends in finishAndCallback, with an empty list
 * on cancel or failure.
 */
package com.lorlabex.tools.photo_picker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import com.lorlabex.tools.FileUtil
import com.lorlabex.tools.KGLog
import com.lorlabex.tools.ThreadUtil
import com.lorlabex.tools.photo_picker.PhotoHelper.MediaInfo
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * 图片选择Activity
 */
internal class PhotoPickerActivity : AppCompatActivity() {

    /**
     * Projection for the metadata query. queryMediaInfo reads column 0 as the display name and
     * column 1 as the size, so the order here must match those indexes.
     */
    private val mQueryBackKeys = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)


    /**
     * Cached result of outDir(). It stays null until the first call and is reused afterwards.
     */
    private var mOutDir: File? = null

    /**
     * Crop settings copied from the launching Intent in onCreate. Width and height default to 128
     * and serve as both the aspect ratio and the output size, so 128 by 128 asks for a square
     * 128-pixel image.
     */
    private var mCrop = false
    private var mCropWidth = 0
    private var mCropHeight = 0
    /**
     * Requested output suffix, lowercased with Locale.ENGLISH so the matches in convertOutFormat
     * do not depend on the caller's casing. Null or empty keeps the cropped file as it is.
     */
    private var mCropOutFormat: String? = null
    /**
     * Set by handleCropImage for the current crop and cleared by onCropComplete. The launcher only
     * forwards results while it is set.
     */
    private var mCropCallback: ActivityResultCallback<ActivityResult>? = null
    private var mCropLauncher: ActivityResultLauncher<Intent>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FrameLayout(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setContentView(this)
        }?.let {
            // Extras read here: is_crop, crop_width, crop_height, crop_format, media_type and
            // count.
            mCrop = intent.getBooleanExtra("is_crop", false)
            mCropWidth = intent.getIntExtra("crop_width", 128)
            mCropHeight = intent.getIntExtra("crop_height", 128)
            mCropOutFormat = intent.getStringExtra("crop_format")?.lowercase(Locale.ENGLISH)
            // Maps media_type to a picker filter. Any other value is used as a MIME type, so
            // "image/png" becomes SingleMimeType("image/png").
            val type = when (val type = intent.getStringExtra("media_type")) {
                "image" -> PickVisualMedia.ImageOnly
                "video" -> PickVisualMedia.VideoOnly
                "all" -> PickVisualMedia.ImageAndVideo
                else -> PickVisualMedia.SingleMimeType(type!!)
            }
            val count = intent.getIntExtra("count", 1)
            // A count above 1 opens the multi-select picker, capped at count items. A count of 1,
            // 0 or less falls back to single selection.
            if (count > 1) {
                multipleChoose(
                    PickVisualMediaRequest(type, count),
                    ActivityResultContracts.PickMultipleVisualMedia()
                )
            } else {
                singleChoose(
                    PickVisualMediaRequest(type),
                    ActivityResultContracts.PickVisualMedia()
                )
            }
            // 裁剪需要额外初始化一个ActivityResultLauncher
            if (mCrop) {
                // Registered here in onCreate because AndroidX requires registerForActivityResult
                // to be called before the activity is started. Registering inside handleCropImage,
                // which runs after a pick, would throw. The lambda forwards each result to
                // whatever callback handleCropImage stored.
                mCropLauncher = registerForActivityResult(StartActivityForResult()) {
                    mCropCallback?.onActivityResult(it)
                }
            }
        }
    }

    private fun singleChoose(input: PickVisualMediaRequest,
                             contract: ActivityResultContract<PickVisualMediaRequest, Uri?>) {
        // The single picker returns null when the user cancels, which is reported as an empty
        // list.
        registerForActivityResult(contract) { uri ->
            KGLog.d("sdk-log-PhotoPicker", "PhotoPickerActivity::singleChoose > uri: $uri")
            if (uri == null) {
                onSelectComplete(emptyList())
            } else {
                batchHandleUri(listOf(uri)) { onSelectComplete(it) }
            }
        }.launch(input)
    }

    private fun multipleChoose(input: PickVisualMediaRequest,
                               contract: ActivityResultContract<PickVisualMediaRequest, List<Uri>>) {
        // Cancelling the multi-select picker yields an empty list rather than null.
        registerForActivityResult(contract) { uris ->
            KGLog.d("sdk-log-PhotoPicker", "PhotoPickerActivity::multipleChoose > uris: $uris")
            if (uris.isEmpty()) {
                onSelectComplete(emptyList())
            } else {
                batchHandleUri(uris) { onSelectComplete(it) }
            }
        }.launch(input)
    }

    /**
     * Crop mode only ever crops the first entry, and any further picked items are dropped. The
     * crop launch is posted through ThreadUtil.runOnUI because this method is reached from the
     * ThreadUtil.start block in batchHandleUri.
     */
    fun onSelectComplete(list: List<MediaInfo>) {
        /**
         * 非裁剪模式直接封装回调结束
         */
        if (!mCrop) {
            finishAndCallback(list)
        }
        /**
         * 启动裁剪
         */
        else {
            if (list.isEmpty()) {
                finishAndCallback(list)
                return
            }
            ThreadUtil.runOnUI {
                handleCropImage(list[0])
            }
        }
    }

    private fun finishAndCallback(list: List<MediaInfo>) {
        // Closes the activity and then hands the list to PhotoHelper. Both steps also run for
        // empty lists, which is how cancel and failure are reported.
        finish()
        PhotoHelper.handleDataCallback(list)
    }

    /**
     * 执行裁剪，方式为系统组件
     */
    private fun handleCropImage(info: MediaInfo) {
        try {
            // The same content URI is passed as the input data and as EXTRA_OUTPUT, which asks the
            // crop app to write its result back over the copied file in outDir(). The read and
            // write grant flags below let the crop app access that file.
            val uri = FileUtil.getUriForFile(this, info.file)
            // An invalid file only logs a warning, and the crop is still attempted.
            if (!info.fileValid()) {
                KGLog.w("sdk-log-PhotoPicker", "PhotoPickerActivity::handleCropImage > info.file invalid")
            }
            val cropIntent = Intent("com.android.camera.action.CROP")
            cropIntent.setDataAndType(uri, "image/*")
            cropIntent.putExtra("crop", "true")
            // aspectX, aspectY, outputX and outputY all take the crop size. return-data is false,
            // so the image comes back through the output URI rather than in the result Intent.
            cropIntent.putExtra("aspectX", mCropWidth)
            cropIntent.putExtra("aspectY", mCropHeight)
            cropIntent.putExtra("scale", true)
            cropIntent.putExtra("outputX", mCropWidth)
            cropIntent.putExtra("outputY", mCropHeight)
            cropIntent.putExtra("noFaceDetection", true)
            cropIntent.putExtra("return-data", false)
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            mCropCallback = ActivityResultCallback {
                KGLog.d("sdk-log-PhotoPicker", "PhotoPickerActivity::handleCropImage > onActivityResult: $it")
                if (it.resultCode == RESULT_OK) {
                    if (!mCropOutFormat.isNullOrEmpty()) {
                        PhotoHelper.checkPicMime(info.file.path) {
                            // Builds a unique name from the base name, the current time and the
                            // target suffix. For example, IMG_1.jpeg with format png becomes
                            // IMG_1_<millis>_crop.png. A file without an extension uses
                            // info.fileName as the base.
                            val suffixName = if (info.file.extension.isEmpty())
                                "${info.fileName}_${System.currentTimeMillis()}_crop.${mCropOutFormat}"
                            else
                                "${info.file.nameWithoutExtension}_${System.currentTimeMillis()}_crop.${mCropOutFormat}"
                            val outfile = File(outDir(), suffixName)
                            FileUtil.delete(outfile)
                            // When the value checkPicMime passes back matches the requested
                            // format, the cropped file is only renamed into outfile. Otherwise it
                            // is re-encoded inside a ThreadUtil.start block.
                            if (it.equals(mCropOutFormat, ignoreCase = true)) {
                                if (info.file.renameTo(outfile)) {
                                    onCropComplete(
                                        listOf(
                                            MediaInfo(
                                                info.fromUri,
                                                suffixName,
                                                outfile.length(),
                                                outDir()
                                            )
                                        )
                                    )
                                } else {
                                    // A failed rename reports an empty result rather than the
                                    // original file.
                                    onCropComplete(emptyList())
                                }
                            } else {
                                ThreadUtil.start {
                                    if (!convertOutFormat(info.file, outfile)) {
                                        onCropComplete(emptyList())
                                        return@start
                                    }
                                    onCropComplete(
                                        listOf(
                                            MediaInfo(
                                                info.fromUri,
                                                suffixName,
                                                outfile.length(),
                                                outDir()
                                            )
                                        )
                                    )
                                }
                            }
                        }
                    } else {
                        // Without an output format, the cropped file keeps its copied name and is
                        // reported with the length it has after cropping.
                        onCropComplete(
                            listOf(
                                MediaInfo(
                                    info.fromUri,
                                    info.fileName,
                                    info.file.length(),
                                    outDir()
                                )
                            )
                        )
                    }
                } else {
                    // A cancelled or failed crop reports an empty result.
                    onCropComplete(emptyList())
                }
            }
            mCropLauncher?.launch(cropIntent)
        } catch (throwable: Throwable) {
            // Anything thrown while building or launching the crop, such as no activity handling
            // the crop action, shows a toast and ends with an empty result.
            KGLog.w("sdk-log-PhotoPicker", "PhotoPickerActivity::handleCropImage > crop image failed", throwable)
            Toast.makeText(this, "Your device doesn't support the crop action!", Toast.LENGTH_SHORT).show()
            onCropComplete(emptyList())
        }
    }

    private fun onCropComplete(list: List<MediaInfo>) {
        KGLog.d("sdk-log-PhotoPicker", "PhotoPickerActivity::onCropComplete > $list")
        // Clearing the callback makes any later result forwarded by mCropLauncher do nothing.
        mCropCallback = null
        finishAndCallback(list)
    }

    /**
     * 批量处理Uri拷贝收集传入路径
     */
    private fun batchHandleUri(list: List<Uri>, done: (List<MediaInfo>) -> Unit) {
        ThreadUtil.start {
            // Items whose query fails, whose name resolves outside outDir() or whose copy fails
            // are skipped. The list passed to done can therefore be shorter than list, or empty.
            val copied = mutableListOf<MediaInfo>()
            for (item in list) {
                queryMediaInfo(item)?.let {
                    if (copyUriToFile(it)) {
                        copied += it
                    }
                }
            }
            done(copied)
        }
    }

    private fun outDir(): File {
        if (mOutDir == null) {
            mOutDir = PhotoHelper.tmpDir(this)
            // Creates the directory when it is missing or when the path is currently a plain file.
            if (mOutDir?.exists() == false || mOutDir?.isFile == true) {
                mOutDir?.mkdirs()
            }
        }
        return mOutDir!!
    }

    /**
     * 查询Uri相关的大小和名字
     */
    private fun queryMediaInfo(uri: Uri): MediaInfo? {
        return contentResolver?.let {
            it.query(uri, mQueryBackKeys, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val name = c.getString(0)
                    val size = c.getLong(1)
                    val info = MediaInfo(uri, name, size, outDir())
                    // Display names come from the providing app and can contain path parts. info
                    // is kept only if its file resolves inside outDir().
                    if (isInsideOutDir(info.file)) {
                        info
                    } else {
                        KGLog.w("sdk-log-PhotoPicker", "PhotoPickerActivity::queryMediaInfo > invalid name: $name")
                        null
                    }
                } else {
                    null
                }
            }
        }
    }

    private fun isInsideOutDir(file: File): Boolean {
        return try {
            val base = outDir().canonicalFile
            // Compares canonical paths with a trailing separator. For base /x/tmp, a file
            // /x/tmp/a.jpg passes, while /x/tmp2/a.jpg, or /x/a.jpg from a name like ../a.jpg,
            // fails. Any error while resolving the paths counts as outside.
            file.canonicalFile.path.startsWith(base.path + File.separator)
        } catch (throwable: Throwable) {
            false
        }
    }

    /**
     * 拷贝数据流来获取文件File
     */
    private fun copyUriToFile(info: MediaInfo): Boolean {
        return try {
            contentResolver?.let {
                // Copies in 8 KB chunks until read returns -1. The return true inside the inline
                // use and let blocks exits the whole method, while a null resolver or null input
                // stream reaches the false below.
                it.openInputStream(info.fromUri)?.use { inStream ->
                    FileOutputStream(info.file).use { outStream ->
                        val buffer = ByteArray(8192) // 8kB buffer
                        var count = 0
                        while (inStream.read(buffer).also { num ->
                                    count = num }
                            != -1) {
                            outStream.write(buffer, 0, count)
                        }
                        outStream.flush()
                        KGLog.d("sdk-log-PhotoPicker", "PhotoPickerActivity::copyUriToFile > $info")
                        return true
                    }
                }
            }
            false
        } catch (throwable: Throwable) {
            // Any I/O error is logged and reported as false, so batchHandleUri skips the item.
            KGLog.e("sdk-log-PhotoPicker", "PhotoPickerActivity::copyUriToFile > fail", throwable)
            false
        }
    }

    /**
     * 按裁剪输出格式转换图片
     */
    private fun convertOutFormat(file: File, outfile: File): Boolean {
        // "png", "jpg" and "jpeg" are matched. Any other format is written as PNG bytes under the
        // requested suffix. Returns false when the file could not be decoded or written.
        return when (mCropOutFormat) {
            "png" -> {
                toPNG(file, outfile)
            }
            "jpg", "jpeg" -> {
                toJPG(file, outfile)
            }
            else -> {
                toPNG(file, outfile)
            }
        }
    }

    /**
     * Decodes the whole image at full size as ARGB_8888, deletes any existing outfile, writes the
     * image as PNG at quality 100 and then recycles the bitmap.
     */
    private fun toPNG(file: File, outfile: File): Boolean {
        return try {
            val bmpFactoryOptions = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inJustDecodeBounds = false
            }
            // Any decode or write failure is logged and returns false, so the caller reports an
            // empty result instead of outfile.
            val bitmap = BitmapFactory.decodeFile(file.path, bmpFactoryOptions)
            if (outfile.exists() && outfile.isFile) {
                outfile.delete()
            }
            FileOutputStream(outfile).use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                it.flush()
            }
            bitmap.recycle()
            true
        } catch (throwable: Throwable) {
            KGLog.e("sdk-log-PhotoPicker", "PhotoPickerActivity::toPNG > fail", throwable)
            false
        }
    }

    /**
     * Follows the same steps as toPNG but encodes JPEG at quality 100. A decode that yields no
     * bitmap fails at compress, which is caught and gives false.
     */
    private fun toJPG(file: File, outfile: File): Boolean {
        return try {
            val bmpFactoryOptions = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inJustDecodeBounds = false
            }
            val bitmap = BitmapFactory.decodeFile(file.path, bmpFactoryOptions)
            if (outfile.exists() && outfile.isFile) {
                outfile.delete()
            }
            FileOutputStream(outfile).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                it.flush()
            }
            bitmap.recycle()
            true
        } catch (throwable: Throwable) {
            KGLog.e("sdk-log-PhotoPicker", "PhotoPickerActivity::toJPG > fail", throwable)
            false
        }
    }
}

/*
 * Lets the user pick one or several images or videos with the system visual media picker. Each
 * chosen item is copied into a temporary folder. When cropping is requested, the first copy goes
 * to a crop activity and may be re-encoded to another format. The activity then finishes and hands
 * the list to PhotoHelper.handleDataCallback. onCreate reads the request from intent extras and
 * registers every launcher before anything is launched. Copying runs inside ThreadUtil.exec, the
 * crop step on the UI thread. mCropCallback and mCropInfo carry a pending crop across recreation
 * through onSaveInstanceState.
 */
package com.milavia.sdk.base.photo_picker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.milavia.sdk.base.log.FunLog
import com.milavia.sdk.base.support.SdkFileProvider
import com.milavia.sdk.base.utils.FunFileUtil
import com.milavia.sdk.base.utils.thread.ThreadUtil
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.Locale

/**
 * PhotoPicker主体页面，用于处理图片选择、剪切等操作
 */
class PhotoPickerActivity : AppCompatActivity() {

    /**
     * Read from the "is_crop" extra. When true, only the first selected item is cropped and
     * returned, even if several were picked.
     */
    private var mCrop = false
    /**
     * Used both as the aspect ratio and as the output size in pixels, so the defaults of 128 and
     * 128 ask for a square picture of 128 by 128 pixels.
     */
    private var mCropWidth = 0
    private var mCropHeight = 0
    private var mCropLauncher: ActivityResultLauncher<Intent>? = null
    private var mCropCallback: ActivityResultCallback<ActivityResult>? = null
    private var mCropInfo: PhotoHelper.MediaInfo? = null
    private var mRestored = false
    /**
     * Lowercased with Locale.ENGLISH so that "PNG" matches "png" in convertOutFormat. Null or
     * empty means the cropped file is returned in whatever format the crop activity wrote.
     */
    private var mCropOutFormat: String? = null
    /**
     * Cached temporary folder, filled on first use by outDir.
     */
    private var mOutDir: File? = null
    /**
     * queryMediaInfo reads these columns by index, so the order matters: index 0 is the display
     * name and index 1 is the size.
     */
    private val mQueryKeys = arrayOf(
        OpenableColumns.DISPLAY_NAME,
        OpenableColumns.SIZE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        // Colour 0 is fully transparent, so only the picker and crop screens are seen.
        root.setBackgroundColor(0)
        setContentView(root)
        mCrop = intent.getBooleanExtra("is_crop", false)
        mCropWidth = intent.getIntExtra("crop_width", 128)
        mCropHeight = intent.getIntExtra("crop_height", 128)
        mCropOutFormat = intent.getStringExtra("crop_format")?.lowercase(Locale.ENGLISH)
        // A value above 1 selects the multiple-item contract and asks for at most that many items.
        // Any other value selects the single-item picker.
        val count = intent.getIntExtra("count", 1)
        // A recreated activity (e.g. after a rotation) launches nothing again: the pending result
        // reaches the launchers registered again below.
        mRestored = savedInstanceState != null
        // The extra must be present. Any value other than the three keywords is passed on as a
        // single MIME type, such as "image/png".
        val mediaType = intent.getStringExtra("media_type").let {
            when (it) {
                "image" -> ActivityResultContracts.PickVisualMedia.ImageOnly
                "video" -> ActivityResultContracts.PickVisualMedia.VideoOnly
                "all" -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
                else -> ActivityResultContracts.PickVisualMedia.SingleMimeType(it!!)
            }
        }
        if (count > 1) {
            multipleChoose(
                PickVisualMediaRequest(mediaType, count),
                ActivityResultContracts.PickMultipleVisualMedia()
            )
        } else {
            singleChoose(
                PickVisualMediaRequest(mediaType),
                ActivityResultContracts.PickVisualMedia()
            )
        }
        // The crop launcher is registered on every creation, and before the activity starts, so
        // that a crop result arriving after recreation still finds a receiver.
        if (mCrop) {
            mCropLauncher =
                registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                    mCropCallback?.onActivityResult(result)
                }
            // A crop still running when the activity was recreated gets its callback back.
            savedInstanceState?.getString("crop_name")?.let { name ->
                handleCropImage(PhotoHelper.MediaInfo(savedInstanceState.getParcelable<Uri>("crop_uri")!!, name, 0, outDir()), false)
            }
        }
    }

    /**
     * State is written only while a crop is pending. The file size is not stored, which is why
     * onCreate rebuilds the info with size 0.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val info = mCropInfo
        if (mCropCallback != null && info != null) {
            outState.putParcelable("crop_uri", info.fromUri)
            outState.putString("crop_name", info.fileName)
        }
    }

    /**
     * A null Uri means the user closed the picker without choosing; that case is reported as an
     * empty list.
     */
    private fun singleChoose(
        request: PickVisualMediaRequest,
        mediaPicker: ActivityResultContract<PickVisualMediaRequest, Uri?>
    ) {
        // Registration happens on every creation, but launching only on the first one, so that a
        // recreated activity does not open a second picker.
        registerForActivityResult(mediaPicker) { uri: Uri? ->
            FunLog.d("PhotoPicker >> PhotoPickerActivity::singleChoose > uri: {1}", uri)
            if (uri == null) {
                onSelectComplete(emptyList())
                return@registerForActivityResult
            }
            batchHandleUri(listOf(uri), ::onSelectComplete)
        }.also { if (!mRestored) it.launch(request) }
    }

    /**
     * Same flow as singleChoose, except that the contract returns a list, which is empty when
     * nothing was chosen.
     */
    private fun multipleChoose(
        request: PickVisualMediaRequest,
        mediaPicker: ActivityResultContract<PickVisualMediaRequest, List<Uri>>
    ) {
        registerForActivityResult(mediaPicker) { uris: List<Uri> ->
            FunLog.d("PhotoPicker >> PhotoPickerActivity::multipleChoose > uris: {1}", uris)
            if (uris.isEmpty()) {
                onSelectComplete(emptyList())
                return@registerForActivityResult
            }
            batchHandleUri(uris, ::onSelectComplete)
        }.also { if (!mRestored) it.launch(request) }
    }

    /**
     * Called from inside ThreadUtil.exec by batchHandleUri, which is why the crop step is posted
     * to the UI thread before it starts a launcher.
     */
    private fun onSelectComplete(list: List<PhotoHelper.MediaInfo>) {
        if (mCrop) {
            if (list.isEmpty()) {
                finishAndCallback(list)
                return
            }
            ThreadUtil.runOnUI {
                handleCropImage(list[0])
            }
        } else {
            finishAndCallback(list)
        }
    }

    /**
     * The activity is finished first, and only then is the list handed to PhotoHelper. This
     * happens for both successful and empty results.
     */
    private fun finishAndCallback(list: List<PhotoHelper.MediaInfo>) {
        finish()
        PhotoHelper.handleDataCallback(list)
    }

    /**
     * The crop reads and writes the same temporary file, because one Uri is used for both the data
     * and the "output" extra, so a successful crop overwrites the copied picture. When launch is
     * false, only the result callback is rebuilt.
     */
    private fun handleCropImage(info: PhotoHelper.MediaInfo, launch: Boolean = true) {
        runCatching {
            // The file is exposed through the SDK's file provider, and the two grant flags below
            // let the crop activity read the file and write back into it.
            val uri = SdkFileProvider.fileToUri(this, info.file)
            // An invalid file is only logged; the crop is still attempted.
            if (!info.fileValid()) {
                FunLog.w("PhotoPicker >> PhotoPickerActivity::handleCropImage > info.file invalid")
            }
            // If building or launching this intent throws, getOrElse shows a toast and reports an
            // empty list. If mCropLauncher is null, nothing is launched.
            val intent = Intent("com.android.camera.action.CROP")
            intent.setDataAndType(uri, "image/*")
            intent.putExtra("crop", "true")
            intent.putExtra("aspectX", mCropWidth)
            intent.putExtra("aspectY", mCropHeight)
            intent.putExtra("scale", true)
            intent.putExtra("outputX", mCropWidth)
            intent.putExtra("outputY", mCropHeight)
            intent.putExtra("noFaceDetection", true)
            // With return-data false, the cropped image is written to the output Uri and not
            // returned inside the result intent.
            intent.putExtra("return-data", false)
            intent.putExtra("output", uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            // Kept in a field because the launcher was registered once in onCreate. Each crop
            // replaces it, and onCropComplete clears it. mCropInfo lets a recreated activity
            // rebuild it.
            mCropInfo = info
            mCropCallback = ActivityResultCallback { result ->
                FunLog.d("PhotoPicker >> PhotoPickerActivity::handleCropImage > onActivityResult: $result")
                if (result.resultCode == Activity.RESULT_OK) {
                    // With no target format, the cropped file is returned under its original name,
                    // and its length is read again because the crop changed it.
                    if (mCropOutFormat.isNullOrEmpty()) {
                        val mediaInfo = PhotoHelper.MediaInfo(
                            info.fromUri, info.fileName, info.file.length(), outDir()
                        )
                        onCropComplete(listOf(mediaInfo))
                        return@ActivityResultCallback
                    }

                    // The output name is built from the base name, the current time and the
                    // format, so "photo.jpeg" with format "png" becomes "photo_<millis>_crop.png".
                    // A file without an extension uses info.fileName as the base instead.
                    PhotoHelper.checkPicMime(info.file.path) { mime ->
                        val outFileName = if (info.file.extension.isEmpty()) {
                            "${info.fileName}_${System.currentTimeMillis()}_crop.${mCropOutFormat}"
                        } else {
                            "${info.file.nameWithoutExtension}_${System.currentTimeMillis()}_crop.$mCropOutFormat"
                        }
                        val outFile = File(outDir(), outFileName)
                        if (outFile.exists() && outFile.isFile) {
                            outFile.delete()
                        }
                        // When the format matches the detected MIME, ignoring case, the file is
                        // only renamed, with no re-encoding. A failed rename gives an empty
                        // result.
                        if (mime.equals(mCropOutFormat, true)) {
                            if (!info.file.renameTo(outFile)) {
                                onCropComplete(emptyList())
                                return@checkPicMime
                            }
                            onCropComplete(
                                listOf(
                                    PhotoHelper.MediaInfo(
                                        info.fromUri, outFileName, outFile.length(), outDir()
                                    )
                                )
                            )
                        } else {
                            // Decoding and re-encoding run inside ThreadUtil.exec rather than
                            // inline in this callback.
                            ThreadUtil.exec {
                                if (!convertOutFormat(info.file, outFile)) {
                                    onCropComplete(emptyList())
                                    return@exec
                                }
                                onCropComplete(
                                    listOf(
                                        PhotoHelper.MediaInfo(
                                            info.fromUri, outFileName, outFile.length(), outDir()
                                        )
                                    )
                                )
                            }
                        }
                    }

                } else {
                    onCropComplete(emptyList())
                }
            }
            if (launch) {
                mCropLauncher?.launch(intent)
            }
        }.getOrElse {
            FunLog.w("PhotoPicker >> PhotoPickerActivity::handleCropImage > crop image failed", it)
            Toast.makeText(
                this,
                "Your device doesn't support the crop action!",
                Toast.LENGTH_SHORT
            )
                .show()
            onCropComplete(emptyList())
        }
    }

    /**
     * Clearing the callback makes onSaveInstanceState store nothing, so a later recreation does
     * not resume a crop that has already ended.
     */
    private fun onCropComplete(list: List<PhotoHelper.MediaInfo>) {
        FunLog.d("PhotoPickerActivity::onCropComplete > $list")
        mCropCallback = null
        finishAndCallback(list)
    }

    /**
     * Items whose query returns null or whose copy fails are dropped, so the list can be shorter
     * than uris, or empty. The callback runs inside the same ThreadUtil.exec block.
     */
    private fun batchHandleUri(uris: List<Uri>, callback: (List<PhotoHelper.MediaInfo>) -> Unit) {
        ThreadUtil.exec {
            val result = ArrayList<PhotoHelper.MediaInfo>()
            uris.forEach { uri ->
                val info = queryMediaInfo(uri)
                if (info == null) {
                    return@forEach
                } else if (copyUriToFile(info)) {
                    result.add(info)
                }
            }
            callback(result)
        }
    }

    /**
     * The folder is created once per activity instance and then reused for every MediaInfo built
     * here.
     */
    private fun outDir(): File {
        if (mOutDir == null) {
            mOutDir = PhotoHelper.tmpDir(this).also { FunFileUtil.mkDirs(it) }
        }
        return mOutDir!!
    }

    private fun queryMediaInfo(uri: Uri): PhotoHelper.MediaInfo? {
        // Returns null when the resolver or the query yields no cursor, or when the cursor has no
        // row; batchHandleUri then skips that Uri.
        val cursor = contentResolver?.query(uri, mQueryKeys, null, null, null) ?: return null
        return cursor.use {
            if (it.moveToFirst()) {
                val displayName = it.getString(0)
                val fileSize = it.getLong(1)
                PhotoHelper.MediaInfo(uri, displayName, fileSize, outDir())
            } else {
                null
            }
        }
    }

    /**
     * Copies the content into info.file in 8192-byte chunks and overwrites that file if it already
     * exists. Any exception is logged and turns into false.
     */
    private fun copyUriToFile(info: PhotoHelper.MediaInfo): Boolean {
        try {
            val resolver = contentResolver ?: return false
            val inputStream: InputStream = resolver.openInputStream(info.fromUri) ?: return false
            inputStream.use {
                val outputStream: OutputStream = FileOutputStream(info.file)
                outputStream.use {
                    val buffer = ByteArray(8192)
                    while (true) {
                        val len = inputStream.read(buffer)
                        if (len == -1) {
                            break
                        }
                        outputStream.write(buffer, 0, len)
                    }
                    outputStream.flush()
                    FunLog.d("PhotoPicker >> PhotoPickerActivity::copyUriToFile > success: $info")
                }
            }
            return true
        } catch (e: Throwable) {
            FunLog.e("PhotoPicker >> PhotoPickerActivity::copyUriToFile > fail", e)
        }
        return false
    }

    private fun convertOutFormat(file: File, outfile: File): Boolean {
        // Only "png" and "jpg" are matched. Any other format is encoded as PNG, while the file
        // name keeps the requested extension. False when the picture could not be written.
        return when (mCropOutFormat) {
            "png" -> toPNG(file, outfile)
            "jpg" -> toJPG(file, outfile)
            else -> toPNG(file, outfile)
        }
    }

    /**
     * Decodes the source file to an ARGB_8888 bitmap and writes it as PNG. For PNG the quality
     * value 100 has no effect, because the format is lossless.
     */
    private fun toPNG(file: File, outfile: File): Boolean {
        return runCatching {
            val bitOptions = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inJustDecodeBounds = false
            }
            // A decode or write failure is logged and gives false, and the caller then reports no
            // result.
            val bitmap = BitmapFactory.decodeFile(file.path, bitOptions)
            if (outfile.exists() && outfile.isFile) {
                outfile.delete()
            }
            outfile.outputStream().use {
                // check turns a false return from compress into an IllegalStateException, which
                // getOrElse turns into false.
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it))
                it.flush()
            }
            // The bitmap is recycled only on the success path.
            bitmap.recycle()
            true
        }.getOrElse {
            FunLog.e("PhotoPickerActivity::toPNG > fail", it)
            false
        }
    }

    /**
     * Same as toPNG, but it encodes JPEG at quality 100. JPEG has no alpha channel, so any
     * transparency is lost.
     */
    private fun toJPG(file: File, outfile: File): Boolean {
        return runCatching {
            val bitOptions = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inJustDecodeBounds = false
            }
            val bitmap = BitmapFactory.decodeFile(file.path, bitOptions)
            if (outfile.exists() && outfile.isFile) {
                outfile.delete()
            }
            outfile.outputStream().use {
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it))
                it.flush()
            }
            bitmap.recycle()
            true
        }.getOrElse {
            FunLog.e("PhotoPickerActivity::toJPG > fail", it)
            false
        }
    }
}

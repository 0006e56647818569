/*
 * Builds a per-app folder tree under the app's external files directory, or under the system root
 * directory when external storage is not mounted, and saves data into it. The root and every DIR_*
 * path are fixed once, when the object is first used. getPath creates the folder for a type on
 * each call and hands back its path with a trailing separator. saveImage builds on getPath to
 * write timestamped JPEGs, while saveFile, createFile and copyUriToFile write to paths the caller
 * supplies.
 */
package com.ralrofen.libs.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.FileUtils
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.R
import com.ralrofen.libs.extend.string
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object Storage {
    private const val TAG = "Storage"
    const val TYPE_IMAGE = 1
    const val TYPE_CRASH = 2
    const val TYPE_LOG = 3
    const val TYPE_CAPTURE = 4
    private const val TYPE_APP_HOME = 0
    /**
     * This runs when Storage is first touched, so BaseApplication.gContext must already be set;
     * later changes to the mount state do not move any DIR_* path.
     */
    private val SDCARD_ROOT = getSDPath()
    /**
     * For example, root "/r" and app name "Demo" give "/r/Demo/", and DIR_IMAGE then becomes
     * "/r/Demo/image/".
     */
    private val DIR_HOME_HIDE =
        SDCARD_ROOT + File.separator + string(R.string.app_name) + File.separator
    private val DIR_IMAGE = DIR_HOME_HIDE + "image" + File.separator
    private val DIR_CRASH = DIR_HOME_HIDE + "crash" + File.separator
    private val DIR_LOG = DIR_HOME_HIDE + "log" + File.separator

    fun getSDPath(): String {
        var sdDir: File? = null
        val sdCardExist = (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED)
        if (sdCardExist) {
            sdDir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BaseApplication.gContext.getExternalFilesDir(null)
            } else {
                BaseApplication.gContext.getExternalFilesDir(null)
            }
        } else {
            sdDir = Environment.getRootDirectory()
        }
        return sdDir.toString()
    }

    /**
     * The folder is created or checked again on every call; a type with no branch leaves path
     * empty, so only File.separator is returned.
     */
    fun getPath(type: Int): String {
        var path = ""
        when (type) {
            TYPE_IMAGE -> {
                path = createDir(DIR_IMAGE)
                // The empty .nomedia marker tells media scanners to skip this folder; only the
                // image and home folders get one.
                addNoMediaFile(DIR_IMAGE)
            }
            TYPE_CRASH -> {
                path = createDir(DIR_CRASH)
            }
            TYPE_LOG -> {
                path = createDir(DIR_LOG)
            }
            TYPE_APP_HOME -> {
                path = createDir(DIR_HOME_HIDE)
                addNoMediaFile(DIR_HOME_HIDE)
            }
        }
        // The DIR_* values already end in a separator, so this only adds one when path is still
        // empty.
        if (!path.endsWith(File.separator)) {
            path += File.separator
        }
        return path
    }

    /**
     * The result of mkdirs is not checked, so the same path comes back whether or not the folder
     * now exists.
     */
    private fun createDir(filePath: String): String {
        val f = File(filePath)
        if (!f.exists() || !f.isDirectory) {
            f.mkdirs()
        }
        return filePath
    }

    fun saveImage(bitmap: Bitmap): String {
        // The name has the form IMG_<current millis>.jpg, so the extension check in the private
        // saveImage always picks JPEG here.
        val pathStr = getPath(TYPE_IMAGE) + createJpgName()
        // An empty string tells the caller that the save failed.
        if (!saveImage(bitmap, pathStr)) {
            return ""
        }
        return pathStr
    }

    // 通过文件输出流进行保存
    private fun saveImage(bmp: Bitmap, dstPath: String, quality: Int = 100): Boolean {
        //创建文件输出流对象
        val file = File(dstPath)
        // It is nullable so that the finally block closes the stream only if the constructor
        // succeeded.
        var fos: BufferedOutputStream? = null
        try {
            fos = BufferedOutputStream(FileOutputStream(file))
            // A ".png" path is written as PNG and any other path as JPEG; for PNG, Android ignores
            // the quality value.
            val format: Bitmap.CompressFormat =
                if (dstPath.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            // On a false result the finally block still closes the stream before false is
            // returned.
            if (!bmp.compress(format, quality, fos)) {
                return false
            }
            fos.flush()
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                // close failures are ignored
            }
        }
        return true
    }

    /**
     * 添加multimedia文件（打开文件夹时无此文件）
     *
     * @param path 存储路径
     */
    private fun addNoMediaFile(path: String) {
        val file = File(path, ".nomedia")
        try {
            // Failures are swallowed, so the caller cannot tell whether the marker exists.
            if (!file.exists() || !file.isFile) {
                file.parentFile?.mkdirs()
                file.createNewFile()
            }
        } catch (e: IOException) {
            // creation failures are ignored
        }
    }

    // 生成jpg文件名
    private fun createJpgName(): String {
        return "IMG_" + System.currentTimeMillis() + ".jpg"
    }

    fun createFile(folder: File?, fileName: String): File {
        // In this case no folder is created; the File is only a path under getSDPath().
        if (folder == null) {
            // A null folder places fileName directly under the storage root.
            return File(getSDPath(), fileName)
        }
        if (!folder.exists() || !folder.isDirectory) {
            folder.mkdirs()
        }
        return File(folder, fileName)
    }

    /**
     * fileName is a full path; an existing file is overwritten, and any exception, including a
     * name with no parent, is printed rather than thrown.
     */
    fun saveFile(fileName: String, content: String) {
        try {
            val file = File(fileName)
            val parentFile = file.parentFile
            if (!parentFile!!.exists()) {
                parentFile.mkdirs()
            }
            if (!file.exists()) {
                file.createNewFile()
            }
            // Without append mode the stream truncates old content, and use closes it even if the
            // write throws.
            val fos = FileOutputStream(fileName)
            fos.use {
                fos.write(content.toByteArray(Charsets.UTF_8))
                fos.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun copyUriToFile(context: Context, uri: Uri, file: File) {
        try {
            // If either stream opens as null, nothing is copied and no error is raised.
            context.contentResolver.openInputStream(uri)?.use { input ->
                context.contentResolver.openOutputStream(Uri.fromFile(file))?.use { output ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Before Android Q this falls back to Kotlin's copyTo with a 1024-byte
                        // buffer.
                        FileUtils.copy(input, output)
                    } else {
                        input.copyTo(output, 1024)
                    }
                }
            }
        } catch (e: IOException) {
            // copy failures are passed to the caller
            throw e
        }
    }
}

/*
 * Reads and writes the device media store: it turns cursor rows into AssetEntity objects, lists
 * albums, builds selection clauses and saves images or videos as new store rows. Cursor rows pass
 * through toAssetEntity, which fills in missing sizes from EXIF or MediaMetadataRetriever, swaps
 * width and height for 90/270 rotation, and, when shouldUseScopedCache holds, points the path at a
 * copy in the app cache made by getCacheFileFromEntity. Each save method measures the source,
 * guesses a MIME type and reads EXIF rotation or location, then reopens the source so insertUri
 * gets a stream nothing has read yet. insertUri inserts the row, copies the bytes and reads the
 * row back through toAssetEntity. The codes 1 for image and 2 for video, produced by getMediaType,
 * are used throughout.
 */
package com.ralrofen.libs.gallery

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import com.ralrofen.libs.gallery.entity.AlbumEntity
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.Flog
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection

/**
 * Default methods carry almost all behaviour, so an implementation has to supply only
 * getAssetList; the lint suppression covers columns such as DATE_TAKEN and ORIENTATION, whose use
 * is gated on isAboveAndroidQ in the save methods.
 */
@SuppressLint("InlinedApi")
interface IGalleryTools {
    /**
     * Turns a SQL null into an empty string, so callers can use isEmpty or isNotBlank without null
     * checks; getStringOrNull keeps the null.
     */
    fun Cursor.getString(columnName: String): String {
        return getString(getColumnIndex(columnName)) ?: ""
    }

    fun Cursor.getStringOrNull(columnName: String): String? {
        return getString(getColumnIndex(columnName))
    }

    fun Cursor.getInt(columnName: String): Int {
        return getInt(getColumnIndex(columnName))
    }

    fun Cursor.getLong(columnName: String): Long {
        return getLong(getColumnIndex(columnName))
    }

    /**
     * Returns null when checkIfExists is set and a non-blank DATA path names a missing file; a
     * blank path passes the check. insertUri passes false because a freshly inserted row's file is
     * not checked this way.
     */
    fun Cursor.toAssetEntity(context: Context, checkIfExists: Boolean = true): AssetEntity? {
        val path = getString(MediaStore.MediaColumns.DATA)
        if (checkIfExists && path.isNotBlank() && !File(path).exists()) {
            return null
        }
        val id = getLong(MediaStore.MediaColumns._ID)
        // On Q and above, DATE_TAKEN is in milliseconds and is cut to seconds to match DATE_ADDED;
        // a value under 1000 ms (e.g. 999 gives 0) counts as missing and falls back to DATE_ADDED.
        val date = if (GalleryConstant.isAboveAndroidQ()) {
            (getLong(MediaStore.MediaColumns.DATE_TAKEN) / 1000).takeIf { it != 0L } ?: getLong(MediaStore.MediaColumns.DATE_ADDED)
        } else {
            getLong(MediaStore.MediaColumns.DATE_ADDED)
        }
        val mediaType = getInt(MediaStore.Files.FileColumns.MEDIA_TYPE)
        val mimeType = getString(MediaStore.MediaColumns.MIME_TYPE)
        // Images get duration 0 without reading the column.
        val duration = if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            0L
        } else {
            getLong(MediaStore.MediaColumns.DURATION)
        }
        var width = getInt(MediaStore.MediaColumns.WIDTH)
        var height = getInt(MediaStore.MediaColumns.HEIGHT)
        val name = getString(MediaStore.MediaColumns.DISPLAY_NAME)
        val modifiedTime = getLong(MediaStore.MediaColumns.DATE_MODIFIED)
        var orientation = getInt(MediaStore.MediaColumns.ORIENTATION)
        // Sizes are looked up from the file only when the store reports a zero dimension;
        // otherwise the cursor values are used as they are.
        if (width == 0 || height == 0) {
            try {
                when (mediaType) {
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> {
                        // SVG images are skipped because ExifInterface reads raster formats; their
                        // zero sizes stay.
                        if (!mimeType.contains("svg")) {
                            // The content uri is built from the gallery code, so the stream comes
                            // through the resolver rather than the DATA path.
                            val uri = getUri(id, getMediaType(mediaType))
                            context.contentResolver.openInputStream(uri)?.use {
                                val exif = ExifInterface(it)
                                // A missing tag keeps the cursor value, but a non-numeric tag
                                // makes toInt throw, which the outer catch logs.
                                width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)?.toInt() ?: width
                                height = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH)?.toInt() ?: height
                            }
                        }
                    }
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> {
                        val mmr = MediaMetadataRetriever()
                        try {
                            mmr.setDataSource(path)
                            // Unlike the image branch, a missing video key sets the dimension to 0
                            // rather than keeping the cursor value; orientation keeps its cursor
                            // value.
                            width = mmr.extractMetadata(18)?.toInt() ?: 0
                            height = mmr.extractMetadata(19)?.toInt() ?: 0
                            orientation = mmr.extractMetadata(24)?.toInt() ?: orientation
                            GalleryConstant.isAboveAndroidQ()
                        } finally {
                            // release runs even when setDataSource throws, so the retriever is
                            // freed before the outer catch logs the error.
                            mmr.release()
                        }
                    }

                }
            } catch (e: Throwable) {
                // Any failure while reading sizes is logged and the asset is still built with
                // whatever values were read.
                Flog.e(e)
            }
        }

        // When scoped caching applies, the returned path is a copy in the app cache, or an empty
        // string if copying failed; otherwise it is the DATA column.
        val filePath = if (shouldUseScopedCache) {
            val cachedPath = getAssetPath(context, path, id, name, getMediaType(mediaType))
            Flog.e("====$cachedPath")
            cachedPath
        } else {
            path
        }
        // Width and height are given as displayed: a 1920x1080 video with orientation 90 becomes
        // width 1080, height 1920.
        val orientationWidth = if (orientation == 90 || orientation == 270) {
            height
        } else {
            width
        }
        val orientationHeight = if (orientation == 90 || orientation == 270) {
            width
        } else {
            height
        }
        return AssetEntity(
            id = id,
            path = filePath,
            duration = duration,
            createDt = date,
            width = orientationWidth,
            height = orientationHeight,
            type = getMediaType(mediaType),
            displayName = name,
            modifiedDate = modifiedTime,
            orientation = orientation,
            mimeType = mimeType
        )
    }

    // type is the gallery type returned by getMediaType: 1 image, 2 video
    fun getUri(id: Long, type: Int): Uri {
        // Any code other than 1 or 2 yields Uri.EMPTY instead of throwing.
        return when (type) {
            1 -> ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                id
            )
            2 -> ContentUris.withAppendedId(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                id
            )
            else -> Uri.EMPTY
        }
    }
    /**
     * Left to implementations. The defaults ask for both types, 50 items a page, videos from 10 to
     * 30 seconds, and no explicit minimum photo size.
     */
    fun getAssetList(
        context: Context,
        types: ArrayList<Int> = arrayListOf(1, 2),
        albumName: String? = null,
        page: Int, size: Int = 50, maxDurationSeconds: Int = 30, minDurationSeconds: Int = 10,minPhotoWidthStr: String? = null,minPhotoHeightStr: String? = null
    ): ArrayList<AssetEntity>
    /**
     * Returns one AlbumEntity per distinct bucket name, images first, each holding the content uri
     * of the newest matching asset whose file exists.
     */
    fun getAlbumList(
        context: Context,
        types: ArrayList<Int>,
        maxDurationSeconds: Int,
        minDurationSeconds: Int,
        minPhotoWidthStr: String? = null,
        minPhotoHeightStr: String? = null
    ): ArrayList<AlbumEntity> {
        val albums = ArrayList<AlbumEntity>()
        // Despite its name, this set holds bucket display names; two buckets that share a name
        // collapse into one album.
        val bucketIds = HashSet<String>()
        if (types.contains(1)) {
            val projection = arrayOf(
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA
            )
            val sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC"
            // Images must be at least 600 wide and 800 tall unless other minimums are given, must
            // be JPEG or PNG, and must have a non-zero size. The arguments follow the placeholder
            // order: height first, then width.
            val cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                "${MediaStore.Images.Media.HEIGHT}>=? AND ${MediaStore.Images.Media.WIDTH}>=? AND ${MediaStore.Images.Media.MIME_TYPE} in(?, ?) AND ${MediaStore.Images.Media.SIZE}>0",
                arrayOf("${minPhotoHeightStr ?: 800}", "${minPhotoWidthStr ?: 600}", "image/jpeg", "image/png"), sortOrder)
            cursor?.let {
                while (it.moveToNext()) {
                    val bucketName = it.getString(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                    val bucketId = it.getString(MediaStore.Images.Media._ID)
                    // The asset id is appended to the collection uri; with DATE_ADDED DESC the
                    // first row kept per bucket is the newest asset.
                    val viewUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bucketId)
                    // An unnamed bucket is skipped, and so is a name already taken by an earlier
                    // row, which includes a video bucket named like an image bucket.
                    if (bucketName.isEmpty() || bucketIds.contains(bucketName)) {
                        continue
                    }
                    // From Q, file paths may be unreadable, so existence is tested by opening the
                    // content uri; earlier versions test the DATA path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (isAndroidQFileExists(context, viewUri)) {
                            albums.add(AlbumEntity(bucketName, viewUri))
                            bucketIds.add(bucketName)
                        }
                    } else {
                        val data = it.getString(MediaStore.Images.ImageColumns.DATA)
                        // An empty DATA value becomes File(""), which does not exist, so that row
                        // is skipped.
                        if (File(data).exists()) {
                            albums.add(AlbumEntity(bucketName, viewUri))
                            bucketIds.add(bucketName)
                        }
                    }
                }
            }
            cursor?.close()
        }
        if (types.contains(2)) {
            val projection = arrayOf(
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA
            )
            val sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC"
            // Durations are stored in milliseconds, so the second bounds are scaled: 10 and 30
            // become "10000" and "30000".
            val cursor = context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                "${MediaStore.Video.Media.DURATION} >=? AND ${MediaStore.Video.Media.DURATION} <=?",
                arrayOf("${minDurationSeconds * 1000}", "${maxDurationSeconds * 1000}"), sortOrder)
            cursor?.let {
                while (it.moveToNext()) {
                    // This calls the plain Cursor.getString, which can return null, so the next
                    // check is isNullOrEmpty.
                    val bucketName = it.getString(it.getColumnIndex(projection[0]))
                    val bucketId = it.getString(it.getColumnIndexOrThrow(projection[1]))
                    val viewUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, bucketId)
                    if (bucketName.isNullOrEmpty() || bucketIds.contains(bucketName)) {
                        continue
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (isAndroidQFileExists(context, viewUri)) {
                            albums.add(AlbumEntity(bucketName, viewUri))
                            bucketIds.add(bucketName)
                        }
                    } else {
                        val data = it.getString(MediaStore.Images.ImageColumns.DATA)
                        if (File(data).exists()) {
                            albums.add(AlbumEntity(bucketName, viewUri))
                            bucketIds.add(bucketName)
                        }
                    }
                }
            }
            cursor?.close()
        }
        return albums
    }
    /**
     * Appends its arguments to args in placeholder order and returns a clause that begins with
     * AND, so it must follow an existing selection whose own arguments are already in args. With
     * both types and the defaults, args gains "1","600","10000","800","10000","3","10000","30000"
     * and the result is "AND ( ( image ) OR ( video ) )".
     */
    fun getCondFromType(types: ArrayList<Int>, args: ArrayList<String>, minDurationSeconds: Int = 10, maxDurationSeconds: Int = 30,minPhotoWidthStr: String? = null,minPhotoHeightStr: String? = null): String {
        val typeCond = StringBuilder()
        val isImage = types.contains(1)
        val isVideo = types.contains(2)
        var imageCond = ""
        var videoCond = ""
        if (isImage) {
            imageCond = "media_type = ?  AND width >= ? AND width <= ? AND height >= ? AND height <=?"
            args.add("1")
            // Widths and heights are capped at 10000; the given minimums override 600 and 800.
            args.addAll(arrayOf(minPhotoWidthStr ?: "600","10000",minPhotoHeightStr ?: "800","10000"))// 宽高 600x800
        }
        if (isVideo) {
            videoCond = "media_type = ? AND duration >=? AND duration <=?"
            args.add("3")
            args.addAll(arrayOf("${minDurationSeconds * 1000}", "${maxDurationSeconds * 1000}"))
        }
        if (isImage) {
            typeCond.append("( $imageCond )")
        }
        if (isVideo) {
            // The OR is added only when the image group was written first, so a single type has no
            // dangling OR.
            if (typeCond.isNotEmpty()) {
                typeCond.append(" OR ")
            }
            typeCond.append("( $videoCond )")
        }
        return "AND ( $typeCond )"
    }

    /**
     * Decoding consumes imageStream, so a fresh stream is opened for the type guess and EXIF read. A
     * fresh stream is opened before insert so the full bytes are written. If decoding fails, the
     * size is stored as 0x0.
     */
    fun saveImage(context: Context, bytes: ByteArray, title: String, desc: String): AssetEntity? {
        var imageStream: InputStream = ByteArrayInputStream(bytes)
        val timestamp = System.currentTimeMillis() / 1000
        val (width, height) = try {
            // decodeStream returns null for undecodable bytes, so reading width throws and the
            // catch gives 0x0.
            val bitmap = BitmapFactory.decodeStream(imageStream)
            bitmap.width to bitmap.height
        } catch (e: Exception) {
            0 to 0
        }
        imageStream = refreshInputStream(bytes)
        var mimeType = URLConnection.guessContentTypeFromName(title)
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromStream(imageStream) ?: "image/*"
        }
        val (degree, latLong) = try {
            val exif = ExifInterface(imageStream)
            // On Q and above, the rotation is stored and location is left out; below Q, rotation
            // is 0 and latitude and longitude come from EXIF if present.
            val degree = if (GalleryConstant.isAboveAndroidQ()) exif.rotationDegrees else 0
            val latLong = if (GalleryConstant.isAboveAndroidQ()) null else exif.latLong
            degree to latLong
        } catch (e: Exception) {
            0 to null
        }
        // A new stream over the same bytes is opened so insertUri copies the whole image, not a
        // partly read stream.
        imageStream = refreshInputStream(bytes)
        val saveValues = ContentValues().apply {
            put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            put(MediaStore.Images.ImageColumns.DESCRIPTION, desc)
            put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title)
            put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType)
            put(MediaStore.Images.ImageColumns.TITLE, title)
            put(MediaStore.Images.ImageColumns.DATE_ADDED, timestamp)
            put(MediaStore.Images.ImageColumns.DATE_MODIFIED, timestamp)
            put(MediaStore.Images.ImageColumns.WIDTH, width)
            put(MediaStore.Images.ImageColumns.HEIGHT, height)
            if (GalleryConstant.isAboveAndroidQ()) {
                // DATE_TAKEN is written in milliseconds while DATE_ADDED and DATE_MODIFIED are in
                // seconds, which is the split toAssetEntity undoes when reading back.
                put(MediaStore.Images.ImageColumns.DATE_TAKEN, timestamp * 1000)
                put(MediaStore.Images.ImageColumns.ORIENTATION, degree)
            }
            if (latLong != null) {
                // latLong holds latitude first and longitude last.
                put(MediaStore.Images.ImageColumns.LATITUDE, latLong.first())
                put(MediaStore.Images.ImageColumns.LONGITUDE, latLong.last())
            }
        }
        return insertUri(context, imageStream, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saveValues)
    }

    @Throws(IOException::class)
    fun saveImage(context: Context, fromPath: String, title: String, desc: String): AssetEntity? {
        // Creates the source's parent directory if it is missing; a path with no parent makes the
        // !! there throw.
        checkDirs(fromPath)
        val sourceFile = File(fromPath)

        // Throws FileNotFoundException if the source file is missing.
        var imageStream: InputStream = refreshInputStream(sourceFile)
        val timestamp = System.currentTimeMillis() / 1000
        val (width, height) = try {
            val bitmap = BitmapFactory.decodeStream(imageStream)
            bitmap.width to bitmap.height
        } catch (e: Exception) {
            0 to 0
        }
        // The title's extension is tried first, then the source path's, then the stream content.
        var mimeType = URLConnection.guessContentTypeFromName(title)
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(fromPath)
            if (mimeType == null) {
                mimeType = URLConnection.guessContentTypeFromStream(imageStream) ?: "image/*"
            }
        }
        val (degree, latLong) = try {
            // EXIF is read straight from the path, so the already consumed decode stream is not
            // needed for this step.
            val exif = ExifInterface(fromPath)
            val degree = if (GalleryConstant.isAboveAndroidQ()) exif.rotationDegrees else 0
            val latLong = if (GalleryConstant.isAboveAndroidQ()) null else exif.latLong
            degree to latLong
        } catch (e: Exception) {
            0 to null
        }
        // The consumed stream is closed before the file is reopened for insertUri.
        imageStream.close()
        imageStream = refreshInputStream(sourceFile)

        val mediaParent = Environment.getExternalStorageDirectory()
        // Below Q, a source under the external storage root is registered in place through DATA
        // and not copied; for example, a file in the root's Pictures folder qualifies, but a file
        // in the app's internal files directory does not.
        val isSavePath = !GalleryConstant.isAboveAndroidQ() &&
                sourceFile.absolutePath.startsWith(mediaParent.path)

        val saveValues = ContentValues().apply {
            put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            put(MediaStore.Images.ImageColumns.DESCRIPTION, desc)
            put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title)
            put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType)
            put(MediaStore.Images.ImageColumns.TITLE, title)
            put(MediaStore.Images.ImageColumns.DATE_ADDED, timestamp)
            put(MediaStore.Images.ImageColumns.DATE_MODIFIED, timestamp)
            put(MediaStore.Images.ImageColumns.WIDTH, width)
            put(MediaStore.Images.ImageColumns.HEIGHT, height)
            if (GalleryConstant.isAboveAndroidQ()) {
                put(MediaStore.Images.ImageColumns.DATE_TAKEN, timestamp * 1000)
                put(MediaStore.Images.ImageColumns.ORIENTATION, degree)
            }
            if (latLong != null) {
                put(MediaStore.Images.ImageColumns.LATITUDE, latLong.first())
                put(MediaStore.Images.ImageColumns.LONGITUDE, latLong.last())
            }
            if (isSavePath) {
                put(MediaStore.Images.ImageColumns.DATA, fromPath)
            }
        }
        return insertUri(
            context,
            imageStream,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            saveValues,
            isSavePath
        )
    }

    fun saveImage(context: Context, uri: Uri, title: String, desc: String): AssetEntity? {
        // Returns null if the resolver gives no stream; the reopen calls further down instead
        // throw through the !! in refreshInputStream.
        var imageStream: InputStream = context.contentResolver.openInputStream(uri) ?: return null
        val timestamp = System.currentTimeMillis() / 1000
        val (width, height) = try {
            val bitmap = BitmapFactory.decodeStream(imageStream)
            bitmap.width to bitmap.height
        } catch (e: Exception) {
            0 to 0
        }
        var mimeType = URLConnection.guessContentTypeFromName(title)
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromStream(imageStream) ?: "image/*"
        }
        val (degree, latLong) = try {
            // EXIF gets its own stream, closed by use, because the decode already consumed
            // imageStream.
            val exif = refreshInputStream(context, uri).use { ExifInterface(it) }
            val degree = if (GalleryConstant.isAboveAndroidQ()) exif.rotationDegrees else 0
            val latLong = if (GalleryConstant.isAboveAndroidQ()) null else exif.latLong
            degree to latLong
        } catch (e: Exception) {
            0 to null
        }
        imageStream.close()
        // The uri is opened a third time so insertUri copies the full content.
        imageStream = refreshInputStream(context, uri)

        val saveValues = ContentValues().apply {
            put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            put(MediaStore.Images.ImageColumns.DESCRIPTION, desc)
            put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title)
            put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType)
            put(MediaStore.Images.ImageColumns.TITLE, title)
            put(MediaStore.Images.ImageColumns.DATE_ADDED, timestamp)
            put(MediaStore.Images.ImageColumns.DATE_MODIFIED, timestamp)
            put(MediaStore.Images.ImageColumns.WIDTH, width)
            put(MediaStore.Images.ImageColumns.HEIGHT, height)
            if (GalleryConstant.isAboveAndroidQ()) {
                put(MediaStore.Images.ImageColumns.DATE_TAKEN, timestamp * 1000)
                put(MediaStore.Images.ImageColumns.ORIENTATION, degree)
            }
            if (latLong != null) {
                put(MediaStore.Images.ImageColumns.LATITUDE, latLong.first())
                put(MediaStore.Images.ImageColumns.LONGITUDE, latLong.last())
            }
        }
        return insertUri(context, imageStream, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saveValues)
    }

    fun saveVideo(context: Context, fromPath: String, title: String, desc: String): AssetEntity? {
        checkDirs(fromPath)
        val sourceFile = File(fromPath)

        var inputStream: InputStream = refreshInputStream(sourceFile)
        val timestamp = System.currentTimeMillis() / 1000
        // Width, height and duration come from MediaPlayer and are all null if it cannot prepare
        // the file; setDataSource failures are thrown out of this method.
        val videoInfo = getPropertiesUseMediaPlayer(fromPath)
        var mimeType = URLConnection.guessContentTypeFromName(title)
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(fromPath)
            if (mimeType == null) {
                mimeType = "video/*"
            }
        }
        val (degree, latLong) = try {
            // EXIF is attempted on the video stream; any exception leaves rotation 0 and no
            // location.
            val exif = ExifInterface(inputStream)
            val degree = if (GalleryConstant.isAboveAndroidQ()) exif.rotationDegrees else 0
            val latLong = if (GalleryConstant.isAboveAndroidQ()) null else exif.latLong
            degree to latLong
        } catch (e: Exception) {
            0 to null
        }
        inputStream.close()
        inputStream = refreshInputStream(sourceFile)

        val mediaParent = Environment.getExternalStorageDirectory()
        val isSavePath = !GalleryConstant.isAboveAndroidQ() &&
                sourceFile.absolutePath.startsWith(mediaParent.path)

        val inserts = ContentValues().apply {
            put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
            put(MediaStore.Images.ImageColumns.DESCRIPTION, desc)
            put(MediaStore.Images.ImageColumns.TITLE, title)
            put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title)
            put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType)
            put(MediaStore.Images.ImageColumns.DATE_ADDED, timestamp)
            put(MediaStore.Images.ImageColumns.DATE_MODIFIED, timestamp)
            // Null fields from VideoInfo are written as null values.
            put(MediaStore.Video.VideoColumns.DURATION, videoInfo.duration)
            put(MediaStore.Images.ImageColumns.WIDTH, videoInfo.width)
            put(MediaStore.Images.ImageColumns.HEIGHT, videoInfo.height)
            if (GalleryConstant.isAboveAndroidQ()) {
                put(MediaStore.Images.ImageColumns.DATE_TAKEN, timestamp * 1000)
                put(MediaStore.Images.ImageColumns.ORIENTATION, degree)
            }
            if (latLong != null) {
                put(MediaStore.Images.ImageColumns.LATITUDE, latLong.first())
                put(MediaStore.Images.ImageColumns.LONGITUDE, latLong.last())
            }
            if (isSavePath) {
                put(MediaStore.Images.ImageColumns.DATA, fromPath)
            }
        }
        return insertUri(context, inputStream, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts, isSavePath)
    }

    // Maps a MediaStore media type to the gallery type: 1 image, 2 video, 0 other
    fun getMediaType(type: Int): Int {
        return when (type) {
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> 1
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> 2
            else -> 0
        }
    }

    /**
     * The three overloads give a fresh stream over the same source, used after an earlier read has
     * consumed one.
     */
    private fun refreshInputStream(byteArray: ByteArray): InputStream {
        return ByteArrayInputStream(byteArray)
    }

    private fun refreshInputStream(file: File): InputStream {
        return FileInputStream(file)
    }

    private fun refreshInputStream(context: Context, uri: Uri): InputStream {
        // Throws NullPointerException when the resolver returns no stream.
        return context.contentResolver.openInputStream(uri)!!
    }

    /**
     * True when the uri can be opened for reading, even if closing the descriptor fails. False on
     * a null descriptor, FileNotFoundException or IllegalStateException; other exceptions, such as
     * SecurityException, propagate.
     */
    fun isAndroidQFileExists(context: Context, uri: Uri): Boolean {
        try {
            val afd = context.contentResolver.openAssetFileDescriptor(uri, "r") ?: return false
            try {
                afd.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } catch (e: FileNotFoundException) {
            return false
        } catch (e: IllegalStateException) {
            return false
        }
        return true
    }

    private fun checkDirs(filePath: String) {
        val sourceFile = File(filePath)
        if (!sourceFile.parentFile!!.exists()) {
            sourceFile.parentFile!!.mkdirs()
        }
    }

    /**
     * Closes the stream it is given and returns 0 when EXIF cannot be read.
     */
    private fun getOrientationDegrees(inputStream: InputStream): Int {
        return kotlin.runCatching {
            inputStream.use {
                val exif = ExifInterface(it)
                exif.rotationDegrees
            }
        }.getOrDefault(0)
    }

    /**
     * Throws RuntimeException when the row cannot be inserted or its output stream cannot be
     * opened. inputStream is copied only when isSavePath is false, and is closed in both cases.
     * When isSavePath is true the file already exists at DATA.
     */
    private fun insertUri(context: Context, inputStream: InputStream, contentUri: Uri, values: ContentValues, isSavePath: Boolean = false): AssetEntity? {
        Flog.e("insertUri")
        val resolver = context.contentResolver
        // Insert a new record into the media store.
        val uri = resolver.insert(contentUri, values)
            ?: throw RuntimeException("Cannot insert the new asset.")

        // Write data into the asset.
        val id = ContentUris.parseId(uri)

        // When isSavePath is false, the bytes are written through the new row's output stream. If
        // that stream cannot be opened, the row is deleted first, so no empty entry is left
        // behind.
        if (!isSavePath) {
            val outputStream = resolver.openOutputStream(uri)
                ?: run {
                    resolver.delete(uri, null, null)
                    throw RuntimeException("Cannot open the output stream for $uri.")
                }
            outputStream.use {
                inputStream.use { input ->
                    input.copyTo(it)
                }
            }
        } else {
            inputStream.close()
        }

        // The read-back projection adds RELATIVE_PATH from Q and location keys below Q, and
        // distinct drops columns shared by the image and video key lists.
        val cursorFilter = if (GalleryConstant.isAboveAndroidQ()) {
            GalleryConstant.storeImageKeys + GalleryConstant.storeVideoKeys + GalleryConstant.typeKeys + MediaStore.MediaColumns.RELATIVE_PATH
        } else {
            GalleryConstant.storeImageKeys + GalleryConstant.storeVideoKeys + GalleryConstant.locationKeys + GalleryConstant.typeKeys
        }.distinct().toTypedArray()
        // Observers of the new row's uri are notified before it is read back.
        resolver.notifyChange(uri, null)

        // The row is looked up by id in the GalleryConstant.getAllUri collection and mapped
        // without a file-existence check; null results when the query returns no cursor or no row.
        return context.contentResolver.query(GalleryConstant.getAllUri(), cursorFilter, "${MediaStore.MediaColumns._ID} = ?", arrayOf(id.toString()), null)?.use {
            if (it.moveToNext()) {
                it.toAssetEntity(context, checkIfExists = false)
            } else {
                null
            }
        }
    }

    /**
     * Fields are nullable because getPropertiesUseMediaPlayer returns all nulls when preparation
     * fails; duration is in milliseconds as MediaPlayer reports it.
     */
    data class VideoInfo(
        var width: Int?,
        var height: Int?,
        var duration: Int?
    )

    private fun getPropertiesUseMediaPlayer(path: String): VideoInfo {
        val mediaPlayer = MediaPlayer()
        mediaPlayer.setDataSource(path)
        /**
         * Returning true marks playback errors as handled, so no completion callback follows them.
         */
        mediaPlayer.setOnErrorListener { mr, what, extra -> true }
        try {
            mediaPlayer.prepare()
        } catch (e: Throwable) {
            mediaPlayer.release()
            return VideoInfo(null, null, null)

        }
        mediaPlayer.videoHeight
        /**
         * The values are read after a successful prepare, and the player is then stopped and
         * released before returning.
         */
        val result = VideoInfo(mediaPlayer.videoWidth, mediaPlayer.videoHeight, mediaPlayer.duration)
        mediaPlayer.stop()
        mediaPlayer.release()
        return result
    }

    /**
     * Turns a failed cache copy into an empty string rather than null, so AssetEntity always gets
     * a non-null path.
     */
    private fun getAssetPath(context: Context, path: String, id: Long, displayName: String, type: Int): String {
        return if (shouldUseScopedCache) {
            getCacheFileFromEntity(context, id, displayName, type)?.absolutePath
        } else {
            path
        } ?: ""
    }

    /**
     * An existing cache file is returned as-is without copying again. Returns null for a type with
     * no uri, when no stream can be opened, or when the copy throws.
     */
    private fun getCacheFileFromEntity(context: Context, id: Long, displayName: String, type: Int): File? {
        // The cache name depends on id and display name, so the same asset maps to the same file
        // across calls.
        val saveFile = getCacheFile(context, id, displayName)

        if (saveFile.exists()) {
            Flog.v("+exists+++==")
            return saveFile
        }
        val contentResolver = context.contentResolver
        val uri = GalleryToolsQ.getUri(id, type)
        Flog.v("++uri++=$uri=")
        // Uri.EMPTY from GalleryToolsQ.getUri marks a type with no collection, so nothing is
        // copied.
        if (uri == Uri.EMPTY) return null
        return try {
            val inputStream = contentResolver.openInputStream(uri) ?: return null
            saveFile.outputStream().use {
                inputStream.use { inp ->
                    inp?.copyTo(it)
                }
            }
            saveFile
        } catch (e: Exception) {
            e.printStackTrace()
            // A partly written file is deleted so the exists check above does not later return a
            // truncated copy.
            saveFile.delete()
            return null
        }
    }

    private fun getCacheFile(context: Context, id: Long, displayName: String): File {
        // For id 42 and "IMG.jpg" the file is "pm_42_IMG.jpg" in the app cache directory.
        val filename = "$filenamePrefix${id}_${displayName}"
        return File(context.cacheDir, filename)
    }
    companion object {
        /**
         * Evaluated once when the companion loads: true on API 29 exactly when the app is not
         * running with legacy external storage, the one case where toAssetEntity returns cached
         * copies instead of DATA paths.
         */
        private val shouldUseScopedCache = Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()
        private const val filenamePrefix = "pm_"
    }
}

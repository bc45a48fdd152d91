package com.syvavex.base.misc.extensions

import android.graphics.Bitmap
import com.syvavex.base.BaseApplication
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * Converts a Bitmap to a File with the specified file name.
 *
 * This extension function takes a `Bitmap` as the receiver and converts it to a JPEG-format `File`
 * with the given `fileName`. It saves the file in the application's cache directory.
 *
 * @param fileName The name of the output file to create.
 *
 * @return A `File` containing the converted Bitmap in JPEG format.
 *
 * @see Bitmap
 * @see File
 */
fun Bitmap?.convertBitmapToFile(fileName: String): File {
    //create a file to write bitmap data
    val file = File(BaseApplication.getInstance().applicationContext.cacheDir,  fileName)
    // If a file with this name already exists, createNewFile leaves it in place and the stream
    // below overwrites its contents.
    file.createNewFile()

    val bos = ByteArrayOutputStream()
    // With a null receiver nothing is compressed, so the file is written with zero bytes.
    this?.compress(Bitmap.CompressFormat.JPEG, 80, bos)
    val bitmapData: ByteArray = bos.toByteArray()

    //write the bytes in file
    var fos: FileOutputStream? = null
    // Errors are only printed and never thrown. If opening fails, fos stays null, the write is
    // skipped, and the file is still returned.
    try {
        fos = FileOutputStream(file)
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    }
    try {
        fos?.use {
            it.write(bitmapData)
            it.flush()
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }

    return file

}

private const val PNG = 0 // png format
private const val JPEG = 1 // jpeg format
/**
 * Converts a Bitmap to a ByteArray with the specified compression code.
 *
 * This extension function takes a `Bitmap` as the receiver and converts it to a `ByteArray` using the specified `code`.
 *
 * @param code The code indicating the output format (JPEG or PNG).
 *
 * @return A `ByteArray` containing the converted Bitmap based on the specified compression code.
 *
 * @see Bitmap
 * @see ByteArray
 * @see CompressFormat
 */
fun Bitmap?.getByteArray(code: Int) = ByteArrayOutputStream().use {
    // Code JPEG (1) gives JPEG at quality 80. Any other value, including PNG (0), gives PNG, where
    // the quality argument has no effect. A null receiver yields an empty array.
    when (code) {
        JPEG -> this?.compress(Bitmap.CompressFormat.JPEG, 80, it)
        else -> this?.compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    it.toByteArray()
}

/*
 * Copies stream contents into local files, file paths or content Uris in 1024-byte chunks, and
 * deletes directory trees. The File-based helpers create missing parent directories before
 * writing. The Uri helpers go through DocumentFile and the ContentResolver instead of file paths.
 * Each copy method closes the input stream once copying finishes, so callers should not reuse it.
 * No method keeps shared state.
 */
package app.prefs

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationTargetException

object FileUtils {


    @Deprecated(message = "android10可能受到限制，弃用")
    @Throws(IOException::class)
    fun copyFile(file: File?, to: File) {
        // Delegates to copyStreamToFile, so that method creates the target's parent directories
        // and closes the opened source stream.
        copyStreamToFile(FileInputStream(file), to)
    }




    /**
     * 流写入文件
     */
    @Deprecated(message = "android10可能受到限制，弃用")
    @JvmStatic
    @Throws(IOException::class)
    fun copyStreamToFile(stream: InputStream?, file: File?) {
        // A null stream or target is ignored rather than thrown, so the caller cannot tell a
        // skipped copy from a finished one.
        if(stream == null || file == null){//空判断很重要
            return
        }
        file.parentFile?.mkdirs()
        if (!file.exists()) {
            file.createNewFile()
        }
        // Both streams are closed by the use blocks. FileOutputStream truncates an existing file
        // rather than appending to it.
        stream.use {
            FileOutputStream(file).use { fos ->
                var len: Int
                val buf = ByteArray(1024)
                // The loop stops on a read of 0 as well as at end of stream (-1). For example, a
                // 2500-byte source is written as 1024, 1024 and 452 bytes.
                while (stream.read(buf).also { len = it } > 0) {
                    fos.write(buf, 0, len)
                }
            }
        }
    }


    /**
     * 递归删除文件夹下所有文件
     */
    @Deprecated(message = "android10可能受到限制，弃用")
     fun deleteRecursively(file: File?): Boolean {
         if (file == null) {
             return false
         }
        // Children are deleted first because File.delete removes only empty directories. The first
        // child that fails aborts with false, and siblings already deleted stay deleted.
        if (file.isDirectory) {
            // list() returns null on an I/O error; the loop is then skipped and the final delete
            // decides the result.
            val files = file.list()
            if (files != null) {
                for (filename in files) {
                    val ok: Boolean = deleteRecursively(java.io.File(file, filename))
                    if (!ok) return false
                }
            }
        }
        return file.delete()
    }

    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    @JvmStatic
    fun copyStreamToUri(context: Context,stream: InputStream?, uri:Uri?): Boolean {
        if(stream == null || uri == null){
            return false
        }
        // fromSingleUri only wraps the Uri. A non-null result does not check that the document
        // exists, unlike the exists() check in copyStreamToExistingUri.
        val file = DocumentFile.fromSingleUri(context, uri)
        if (file != null) {
            // If the resolver gives no output stream, nothing is written, yet the input is still
            // closed and true is returned.
            val outputStream = context.contentResolver.openOutputStream(uri)
            outputStream?.use {
                val buf = ByteArray(1024)
                var len: Int
                while (stream.read(buf).also { len = it } != -1) {
                    it.write(buf, 0, len)
                }
            }
            stream.close()
            return true
        } else {
            return false
        }
    }

    @Deprecated(message = "android10可能受到限制，弃用")
    @Throws(IOException::class)
    fun copyStreamToPath(stream: InputStream?, savePath: String?) {
        if(stream == null || savePath.isNullOrEmpty()){
            return
        }

        // Any existing file at the path is deleted first, so the copy starts from an empty file.
        val file = File(savePath)
        file.parentFile?.mkdirs()
        if (file.exists()) {
            file.delete()
        }
        var fileOutputStream: FileOutputStream? = null
        try {
            fileOutputStream = FileOutputStream(file)
            val buf = ByteArray(1024)
            var len: Int
            while (stream.read(buf).also { len = it } != -1) {
                fileOutputStream.write(buf, 0, len)
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            throw e
        } catch (e: IOException) {
            e.printStackTrace()
            throw e
        } finally {
            // Close failures are only logged, so they never replace an exception thrown from the
            // copy loop.
            try {
                stream.close()
                assert(fileOutputStream != null)
                fileOutputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Uri 已存在，复制数据到uri
     */
    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    fun copyStreamToExistingUri(context: Context, stream: InputStream?, uri: Uri?): Boolean {
        if(stream == null || uri == null){
            return false
        }
        val documentFile = DocumentFile.fromSingleUri(context, uri)
        // Refuses to write to a document that does not exist, returning false without closing the
        // input stream.
        if (documentFile != null && documentFile.exists()) {
            val outFile = context.contentResolver.openOutputStream(uri)
            if (outFile != null) {
                outFile.use { outStream ->
                    val buf = ByteArray(1024)
                    var len: Int
                    while (stream.read(buf).also { len = it } != -1) {
                        outStream.write(buf, 0, len)
                    }
                    // The input is closed inside the use block, so it is closed only when an
                    // output stream opened. On the false paths the caller still owns it.
                    stream.close()
                }
                return true
            }
        }
        return false
    }


}

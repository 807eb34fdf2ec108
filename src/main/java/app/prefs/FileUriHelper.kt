/*
 * Builds a content URI for a file through FileProvider, using the application id plus
 * ".file.provider" as authority.
 */
package app.prefs

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import app.toast.AppInfo
import java.io.File

object FileUriHelper {

    fun getUriForFile(context: Context, file: File): Uri? = FileProvider.getUriForFile(context, AppInfo.applicationId + ".file.provider", file)

}

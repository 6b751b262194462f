/*
 * Downloads the update APK named in info and clears the downloading flag whether or not the
 * download worked. It then installs the file, or stores a localized failure message for the UI to
 * show.
 */
package ro.lorrevel.messenger.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.network.UpdateManager

internal suspend fun downloadAndInstallUpdate(
    context: Context,
    info: UpdateManager.UpdateInfo,
    isDownloadingUpdateState: MutableState<Boolean>,
    updateErrorState: MutableState<String?>
) {
    val file = UpdateManager.downloadUpdate(context, info.apkFileName)
    isDownloadingUpdateState.value = false
    if (file != null) {
        UpdateManager.installApk(context, file)
    } else {
        updateErrorState.value = context.getString(R.string.update_download_failed)
    }
}

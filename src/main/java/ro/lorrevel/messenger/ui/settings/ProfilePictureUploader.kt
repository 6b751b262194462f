package ro.lorrevel.messenger.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.lorrevel.messenger.crypto.signal.ProfileCrypto
import ro.lorrevel.messenger.ui.common.ProfilePictureCache

// decodes, EXIF-rotates, jpeg-compresses the chosen uri (off the main thread) and uploads it as the
// own profile picture; on success stores it in the cache and bumps the picture version.
internal suspend fun uploadProfilePicture(
    context: Context,
    userId: String,
    uri: Uri,
    profilePictureVersion: MutableIntState,
    isUploadingPicture: MutableState<Boolean>,
) {
    val bytes = withContext(Dispatchers.IO) { loadJpegBytes(context, uri) }
    if (bytes == null) {
        // The flag must be cleared on this early exit too, or the upload state stays set.
        isUploadingPicture.value = false; return
    }
    val success = ProfileCrypto.uploadOwn(context, bytes)
    if (success) {
        // Cache before the version bump so anything reloading on the new version reads these
        // bytes.
        ProfilePictureCache.store(context, userId, bytes)
        profilePictureVersion.intValue = profilePictureVersion.intValue + 1
    }
    isUploadingPicture.value = false
}

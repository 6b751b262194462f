package ro.lorrevel.messenger.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableIntState
import ro.lorrevel.messenger.crypto.signal.ProfileCrypto
import ro.lorrevel.messenger.ui.common.ProfilePictureCache

/**
 * Deletes the signed-in user's own profile picture. When something was removed,
 * clears the cached decode and bumps the shared profile-picture version counter
 * so every avatar re-resolves.
 */
internal suspend fun deleteOwnProfilePicture(
    context: Context,
    userId: String,
    profilePictureVersion: MutableIntState
) {
    val removed = ProfileCrypto.deleteOwn(context)
    // Avatars are invalidated only when something was actually removed, so a no-op delete does not
    // force every avatar to reload.
    if (removed) {
        ProfilePictureCache.clear(context, userId)
        val current = profilePictureVersion.intValue
        profilePictureVersion.intValue = current + 1
    }
}

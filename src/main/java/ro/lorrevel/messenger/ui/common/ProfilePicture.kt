/*
 * Shows a circular avatar for one user, with initials until a background cache lookup returns a
 * photo for that user.
 */
package ro.lorrevel.messenger.ui.common

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.ui.chat.InitialsAvatar

/** A user/contact avatar: the cached profile photo when one exists, otherwise initials. */
@Composable
fun ContactAvatar(userId: String, username: String, size: Dp) {
    val context = LocalContext.current
    // Keyed on userId, so switching users resets to null rather than briefly showing the previous
    // user's photo.
    val bitmap = remember(userId) { mutableStateOf<Bitmap?>(null) }

    // Restarts whenever userId changes; repeat lookups for the same user return the memoized
    // result, including a remembered "no photo".
    LaunchedEffect(userId) {
        val token = SecureKeyStorage(context).authToken
        bitmap.value = ProfilePictureCache.getOrFetch(context, token, userId)
    }

    val image = bitmap.value
    if (image != null) {
        Image(
            bitmap = image.asImageBitmap(),
            contentDescription = username,
            modifier = Modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        // Also the lasting result when the lookup finds no photo or the bytes are not a JPEG.
        InitialsAvatar(username, size)
    }
}

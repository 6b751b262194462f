package ro.lorrevel.messenger.crypto.signal

import android.content.Context

import org.signal.libsignal.protocol.ecc.ECPublicKey

/** The identity key of [userId], or null if it does not resolve. */
suspend fun identityOf(context: Context, userId: String): ECPublicKey? =
    GroupsV2.identityOfIo(context, userId)

package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import org.signal.libsignal.internal.NativeHandleGuard
import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.protocol.message.CiphertextMessage

/** Seals one device copy: the inner message sealed to the contact's device. */
internal fun sealSenderMessage(
    context: Context,
    contactUserId: String,
    c: MultiDeviceSender.Copy,
    cert: SenderCertificate,
    messageType: String,
    inner: NativeHandleGuard.Owner,
): ByteArray = SealedSender.seal(context, contactUserId, c.deviceId, cert, messageType, inner as CiphertextMessage)

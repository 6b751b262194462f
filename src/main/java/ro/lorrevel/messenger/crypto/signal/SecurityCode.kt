package ro.lorrevel.messenger.crypto.signal

import android.content.Context
import android.util.Base64
import kotlin.text.Charsets
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.fingerprint.Fingerprint
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator
import ro.lorrevel.messenger.crypto.SecureKeyStorage

/**
 * Cod de securitate / safety number pentru verificarea cheilor.
 * NumericFingerprint derivat din cele două identități publice + ID-urile conturilor.
 * Forma scanabilă = ScannableFingerprint.
 */
object SecurityCode {
    private const val ITERATIONS = 5200
    private const val VERSION = 1

    class Result(
        val fingerprint: Fingerprint,
        val theirIdentity: IdentityKey,
        val verified: Boolean,
        val changed: Boolean, // identitatea s-a schimbat
    ) {
        /** Cifrele în grupuri de câte 5 pentru afișare. */
        val groups: List<String> = fingerprint.displayableFingerprint.displayText.chunked(5)
    }

    /** Calculează codul pentru o conversație 1:1. Null dacă store-ul, ID-ul propriu sau identitatea peer-ului nu sunt disponibile. */
    fun compute(context: Context, contactUserId: String, contactPublicKeyBase64: String): Result? {
        val store = SignalKeyManager.store(context) ?: return null
        val myId = SecureKeyStorage(context).getUserId() ?: return null
        // The stored identity wins. The supplied key is used only when none is stored, and
        // undecodable bytes yield null.
        val theirIdentity = store.getIdentity(FirSignalStore.address(contactUserId))
            ?: try { IdentityKey(ECPublicKey.fromPublicKeyBytes(Base64.decode(contactPublicKeyBase64, Base64.NO_WRAP))) } catch (e: Exception) { null }
            ?: return null
        // Both sides must use the same ITERATIONS and VERSION, or their safety numbers will not
        // match.
        val generator = NumericFingerprintGenerator(ITERATIONS)
        val fingerprint = generator.createFor(
            VERSION,
            myId.toByteArray(Charsets.UTF_8), store.identityKeyPair.publicKey,
            contactUserId.toByteArray(Charsets.UTF_8), theirIdentity,
        )
        return Result(fingerprint, theirIdentity, store.isVerified(contactUserId), store.identityChanged(contactUserId))
    }

    /** Verifică un cod scanat. */
    fun matchesScanned(result: Result, scanned: ByteArray): Boolean = try {
        // Malformed or mismatched-version scans throw, so they count as no match.
        result.fingerprint.scannableFingerprint.compareTo(scanned)
    } catch (e: Exception) { false }

    /** Marchează / retrage marcajul „verificat” pentru cheia curentă a peer-ului. */
    fun setVerified(context: Context, contactUserId: String, result: Result, verified: Boolean): Boolean {
        val store = SignalKeyManager.store(context) ?: return false
        // The mark applies to the identity key the code was computed from, not to whatever key is
        // stored later.
        return store.setVerified(contactUserId, result.theirIdentity, verified)
    }

    /** Identitatea peer-ului s-a schimbat. */
    fun identityChanged(context: Context, contactUserId: String): Boolean =
        SignalKeyManager.store(context)?.identityChanged(contactUserId) ?: false

    /** Confirmă identitatea schimbată a contactului. */
    fun acknowledgeChange(context: Context, contactUserId: String) {
        SignalKeyManager.store(context)?.acknowledgeIdentity(contactUserId)
    }
}

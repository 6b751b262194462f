package ro.lorrevel.messenger.call

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import kotlin.math.abs
import org.json.JSONObject
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.FirSignalStore
import ro.lorrevel.messenger.crypto.signal.SignalKeyManager
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.network.ErrorReporter

/**
 * Semnăturile de sesiune apel.
 *
 * Folosim cheia de identitate Signal pentru a semna SDP-ul ofertei și
 * corpul răspunsului.
 *
 * Incompatibilitate versionată:
 *  - blob lipsă de la un peer pe care nu l-am văzut niciodată semnând →
 *    apelul nesemnat e acceptat până la LEGACY_UNTIL;
 *  - după o semnătură validă, peer-ul e marcat ca "semnează", iar o
 *    semnătură lipsă de la el e respinsă.
 *
 * Limitări:
 *  - Pin-ul "va semna" vine dintr-o sesiune reușită pe acest device. Un
 *    device nou rămâne pe calea permisivă până la prima sesiune semnată.
 */
object CallAuth {
    private const val PREFS = "fir_call_auth"
    private const val MAX_SKEW_MS = 5 * 60 * 1000L

    // la depășire, pinned-unsigned s-a pensionat (orice
    // semnătură lipsă va fi tratată ca strip)
    private const val LEGACY_UNTIL = 1_794_700_800_000L

    /** Auth serializat pentru oferta noastră, sau null dacă lipsește cheia. */
    fun signOffer(context: Context, toUserId: String, callType: String, sdp: String): String? {
        val me = SecureKeyStorage(context).getUserId() ?: return null
        val ts = System.currentTimeMillis()
        val sig = sign(context, offerBytes(me, toUserId, callType, ts, sdp)) ?: return null
        return JSONObject().put("v", 1).put("ts", ts).put("sig", sig).toString()
    }

    /** Auth pentru răspunsul nostru, legat de SDP-ul ofertei. */
    fun signAnswer(context: Context, toUserId: String, offerSdp: String, answerSdp: String): String? {
        val me = SecureKeyStorage(context).getUserId() ?: return null
        val sig = sign(context, answerBytes(me, toUserId, offerSdp, answerSdp)) ?: return null
        return JSONObject().put("v", 1).put("sig", sig).toString()
    }

    /** Verifică oferta UNUI interlocutor. true ⇒ a fost semnată valid;
     *  absența blob-ului e tolerată doar dacă n-am văzut-o niciodată de la el. */
    fun verifyOffer(context: Context, fromUserId: String, callType: String, sdp: String, auth: String?): Boolean {
        val me = SecureKeyStorage(context).getUserId() ?: return false
        if (auth.isNullOrBlank()) return legacyAllowed(context, fromUserId)
        return try {
            val json = JSONObject(auth)
            val ts = json.getLong("ts")
            if (abs(System.currentTimeMillis() - ts) > MAX_SKEW_MS) return fail("stale")
            verify(
                context, fromUserId, offerBytes(fromUserId, me, callType, ts, sdp),
                json.getString("sig")
            )
        } catch (e: Exception) {
            fail("parse")
        }
    }

    /** Verifică răspunsul interlocutorului. */
    fun verifyAnswer(context: Context, fromUserId: String, offerSdp: String, answerSdp: String, auth: String?): Boolean {
        val me = SecureKeyStorage(context).getUserId() ?: return false
        if (auth.isNullOrBlank()) return legacyAllowed(context, fromUserId)
        return try {
            verify(
                context, fromUserId, answerBytes(fromUserId, me, offerSdp, answerSdp),
                JSONObject(auth).getString("sig")
            )
        } catch (e: Exception) {
            fail("parse")
        }
    }

    // Textul semnat face clar sensul (from→to) și leagă cele două sdp-uri
    // prin hash-ul SDP-ului ofertei.
    private fun offerBytes(from: String, to: String, callType: String, ts: Long, sdp: String): ByteArray =
        "fir-call-offer-v1\n$from\n$to\n$callType\n$ts\n$sdp".toByteArray(Charsets.UTF_8)

    private fun answerBytes(from: String, to: String, offerSdp: String, answerSdp: String): ByteArray =
        "fir-call-answer-v1\n$from\n$to\n${sha256Hex(offerSdp)}\n$answerSdp".toByteArray(Charsets.UTF_8)

    private fun sha256Hex(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun sign(context: Context, bytes: ByteArray): String? {
        return try {
            val identity = SignalKeyManager.identityKeyPair(context) ?: return null
            Base64.encodeToString(identity.privateKey.calculateSignature(bytes), Base64.NO_WRAP)
        } catch (e: Exception) {
            ErrorReporter.report("call_auth_sign_failed", e)
            null
        }
    }

    private fun verify(context: Context, fromUserId: String, bytes: ByteArray, sigB64: String): Boolean {
        val identity = identityOf(context, fromUserId) ?: return fail("no_key")
        val ok = identity.publicKey.verifySignature(bytes, Base64.decode(sigB64, Base64.NO_WRAP))
        if (!ok) return fail("bad_signature")
        // de acum, orice sesiune nesemnată de la fromUserId e strip, nu legacy
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("signed_$fromUserId", true).apply()
        return true
    }

    /** Cheia de identitate a peer-ului, întâi din store-ul Signal. */
    private fun identityOf(context: Context, userId: String): IdentityKey? {
        SignalKeyManager.store(context)?.getIdentity(FirSignalStore.address(userId))?.let { return it }
        // fallback: cheia publică din contactul cunoscut
        val b64 = ContactsRepository(context).getAllContacts()
            .firstOrNull { it.userId == userId }?.publicKeyBase64 ?: return null
        return try {
            IdentityKey(ECPublicKey.fromPublicKeyBytes(Base64.decode(b64, Base64.NO_WRAP)))
        } catch (e: Exception) {
            null
        }
    }

    private fun legacyAllowed(context: Context, fromUserId: String): Boolean {
        val never = !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("signed_$fromUserId", false)
        // blob nul de la un peer niciodată văzut semnând = acceptat (fereastra
        // legacy); restul = strip. După LEGACY_UNTIL, semnătură lipsă = anulare.
        if (never && System.currentTimeMillis() < LEGACY_UNTIL) return true
        return fail("unsigned")
    }

    // SDP-urile NU se loghează; doar categoriile.
    private fun fail(reason: String): Boolean {
        ErrorReporter.report(
            "call_auth_rejected",
            IllegalStateException("reason=$reason")
        )
        return false
    }
}

/*
 * Turns a scanned payroll PDF into one encrypted PDF message per employee. extractJpegs cuts the
 * embedded page JPEGs out of the raw bytes. readAll decodes each page and runs text recognition on
 * fixed regions to get the name, the month and whether the name label is present. matchName pairs
 * the recognized name with a staff member. send wraps each JPEG with jpegPdf, encrypts and uploads
 * the result, then delivers the file key through MultiDeviceSender.
 */
package ro.lorrevel.messenger.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import ro.lorrevel.messenger.crypto.CryptoService
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.crypto.signal.MultiDeviceSender
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.local.toEntity
import ro.lorrevel.messenger.data.model.AttachmentState
import ro.lorrevel.messenger.data.model.DecryptedMessage
import ro.lorrevel.messenger.data.model.MessageStatus
import ro.lorrevel.messenger.network.FileManager
import ro.lorrevel.messenger.network.RetrofitClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.min

/** Fluturașii de salariu dintr-un PDF scanat: extragerea paginilor JPEG, OCR-ul
 *  numelui și al lunii, potrivirea cu colegii și trimiterea fiecărei fișe ca
 *  PDF criptat.
 */
object Payslips {
    /**
     * Holds the still-encoded JPEG stream with the pixel size declared in its PDF image
     * dictionary, not a size read from the JPEG itself.
     */
    class Jpeg(val data: ByteArray, val width: Int, val height: Int)

    /** Starea potrivirii nume ↔ colegi. */
    enum class Status { SURE, PROBABLE, NONE }

    /**
     * note is only set when several colleagues match exactly, to explain why the status is NONE.
     */
    class Match(val status: Status, val person: School.Member? = null, val note: String? = null)

    /**
     * index is the page position in the extracted JPEG list and is kept even when earlier pages
     * fail to decode. nameImage is the enlarged grey name crop, which stays alive after the page
     * bitmap is recycled.
     */
    class Slip(
        val index: Int,
        val jpeg: Jpeg,
        val nameImage: Bitmap,
        val name: String,
        val month: String,
        val recognized: Boolean,
    )

    /** Doar când școala e activă: adminii sau colegii cu funcție de
     *  secretar/contabil/administrator financiar. */
    fun canSend(): Boolean {
        /**
         * Both a known current member and an enabled school are required; after that an admin role
         * is enough, otherwise the job text must match PAYROLL_JOB.
         */
        val me = School.me ?: return false
        if (!School.enabled) return false
        if (me.role == "admin") return true
        /**
         * A null job becomes an empty string, which never matches, so the result is false.
         */
        return PAYROLL_JOB.containsMatchIn(me.job ?: "")
    }

    /** Streamurile de JPEG: regex peste octeții bruți. Latin-1 =
     *  octet↔caracter 1:1, deci pozițiile din text sunt pozițiile din octeți. */
    fun extractJpegs(bytes: ByteArray): List<Jpeg> {
        /** `/Width 612` sau referință indirectă „612 0 R"; al doilea = indirect. */
        fun num(dict: String, key: String): Pair<Int, Boolean>? {
            // Example: "/Length 12 0 R" gives (12, true), while "/Length 48213" gives (48213,
            // false).
            val hm = Regex("/$key\\s+(\\d+)(\\s+\\d+\\s+R)?").find(dict) ?: return null
            return hm.groupValues[1].toInt() to hm.groupValues[2].isNotEmpty()
        }

        /** /Length indirect: obiectul "N 0 obj\n<număr>\nendobj" */
        fun indirect(text: String, ref: Int): Int? {
            // The match must start at the beginning of the text or after whitespace, so that ref 2
            // does not match inside "12 0 obj".
            val hm = Regex("(?:^|\\s)$ref\\s+0\\s+obj\\s*(\\d+)\\s*endobj").find(text) ?: return null
            return hm.groupValues[1].toInt()
        }

        // Decoding as ISO-8859-1 maps every byte to exactly one char, so match ranges can be used
        // directly as byte offsets into bytes.
        val s = String(bytes, Charsets.ISO_8859_1)
        val result = mutableListOf<Jpeg>()
        // The lazy dictionary match ends at the first ">>" before "stream", so a dictionary with
        // nested "<<>>" is captured only up to that first ">>".
        val re = Regex("obj\\s*<<([\\s\\S]*?)>>\\s*stream\\r?\\n")
        var i = 0
        while (true) {
            val hm = re.find(s, i) ?: break
            // Advancing past each header, even a skipped one, keeps the loop moving forward and
            // guarantees it ends when find returns null.
            i = hm.range.last + 1
            val dict = hm.groupValues[1]
            if (!dict.contains(Regex("/Subtype\\s*/Image"))) continue
            if (!dict.contains("/DCTDecode")) continue
            val w = num(dict, "Width") ?: continue
            val hh = num(dict, "Height") ?: continue
            val len = num(dict, "Length") ?: continue
            // An indirect length is resolved by searching the whole file for that object; if it
            // cannot be found, the image is skipped.
            val length = if (len.second) indirect(s, len.first) ?: continue else len.first
            // Images smaller than 300 px on either side are dropped, which keeps logos and small
            // graphics out of the page list.
            if (w.first < 300 || hh.first < 300) continue
            val dataStart = hm.range.last + 1
            val end = dataStart + length
            // A stream is accepted only if it fits inside the file and starts with the JPEG SOI
            // marker FF D8.
            if (end > bytes.size || bytes[dataStart] != 0xFF.toByte() ||
                bytes[dataStart + 1] != 0xD8.toByte()) continue
            result.add(Jpeg(bytes.copyOfRange(dataStart, end), w.first, hh.first))
            // Scanning resumes after the image data, so regex matches inside the JPEG bytes are
            // never considered.
            i = end
        }
        return result
    }

    /** Spațiul de culoare după numărul de componente din markerul SOF al JPEG-ului. */
    private fun colorSpace(d: ByteArray): String {
        var p = 2
        while (p + 9 < d.size) {
            if (d[p] != 0xFF.toByte()) { p++; continue }
            val m = d[p + 1].toInt() and 0xFF
            if (m == 0xFF) { p++; continue }
            if (m in 0xC0..0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                return when (d[p + 9].toInt() and 0xFF) { 1 -> "/DeviceGray"; 4 -> "/DeviceCMYK"; else -> "/DeviceRGB" }
            }
            if (m == 0x01 || m in 0xD0..0xD9) { p += 2; continue }
            p += 2 + (((d[p + 2].toInt() and 0xFF) shl 8) or (d[p + 3].toInt() and 0xFF))
        }
        return "/DeviceRGB"
    }

    /** Mini-PDF A4 cu imaginea încadrată între margini de 28pt. */
    fun jpegPdf(j: Jpeg): ByteArray {
        val pw = 595.0
        val ph = 842.0
        val margin = 28.0
        // The image is scaled to fit a 539×786 pt box. For 1240×1754 px, scale = min(0.4347,
        // 0.4481) = 0.4347, giving 539.00×762.42 pt.
        val scale = min((pw - margin * 2) / j.width, (ph - margin * 2) / j.height)
        val w = "%.2f".format(Locale.US, j.width * scale)
        val h = "%.2f".format(Locale.US, j.height * scale)
        // PDF y grows upward, so the image bottom is placed at 842 − 28 − height, which pins it to
        // the top margin (about 51.58 in the example).
        val y = "%.2f".format(Locale.US, ph - margin - j.height * scale)
        val content = "q $w 0 0 $h 28 $y cm /Im0 Do Q"
        val out = ByteArrayOutputStream()
        // Index 0 stays unused because object 0 is the free head entry in the xref table.
        val offsets = IntArray(6)
        fun put(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        fun obj(id: Int, body: String, stream: ByteArray? = null) {
            // Each offset is recorded before the object header is written, because the xref table
            // needs the byte position where "N 0 obj" starts.
            offsets[id] = out.size()
            put("$id 0 obj\n$body\n")
            if (stream != null) {
                put("stream\n")
                out.write(stream)
                put("\nendstream\n")
            }
            put("endobj\n")
        }
        put("%PDF-1.4\n")
        obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
        obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
        obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] " +
            "/Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>")
        obj(4, "<< /Type /XObject /Subtype /Image /Width ${j.width} /Height ${j.height} " +
            "/ColorSpace ${colorSpace(j.data)} /BitsPerComponent 8 /Filter /DCTDecode " +
            "/Length ${j.data.size} >>", j.data)
        obj(5, "<< /Length ${content.length} >>", content.toByteArray(Charsets.ISO_8859_1))
        // startxref must point at the byte where the "xref" keyword begins.
        val xref = out.size()
        put("xref\n0 6\n0000000000 65535 f \n")
        // Each xref entry is exactly 20 bytes: a 10-digit offset, a 5-digit generation, the type
        // and a space plus newline.
        for (id in 1..5) put("${offsets[id].toString().padStart(10, '0')} 00000 n \n")
        put("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    /** NFD + fără diacritice + majuscule; rămân doar literele A-Z și câte un
     * spațiu între cuvinte. */
    fun plain(x: String?): String {
        // NFD splits accented letters into a base letter plus combining marks, and removing the
        // marks turns "Ștefan-Ion" into "STEFAN ION". Null or empty input gives "".
        val decomp = Normalizer.normalize(x ?: "", Normalizer.Form.NFD)
        return decomp
            .replace(Regex("\\p{Mn}+"), "")
            .uppercase()
            .replace(Regex("[^A-Z ]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /** Cheia sortată prinde „POPESCU ANDREI"↔„ANDREI POPESCU";
     * cheia lipită prinde „ANDREI POPESCU"↔„ANDREIPOPESCU". */
    private fun sortedKey(x: String): String =
        plain(x).split(' ').filter { it.isNotEmpty() }.sorted().joinToString(" ")

    /**
     * Both key functions go through plain, so case, diacritics and punctuation never affect
     * matching.
     */
    private fun glued(x: String): String = plain(x).replace(" ", "")

    /**
     * This is the standard edit distance with unit costs for insert, delete and substitute.
     * Example: "ANDREI" against "ANDRE" gives 1. An empty side gives the other side's length.
     */
    private fun lev(a: String, b: String): Int {
        val dp = Array(a.length + 1) { IntArray(b.length + 1) }
        for (i in 0..a.length) dp[i][0] = i
        for (j in 0..b.length) dp[0][j] = j
        for (i in 1..a.length) {
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                dp[i][j] = minOf(dp[i - 1][j] + 1, dp[i][j - 1] + 1, dp[i - 1][j - 1] + cost)
            }
        }
        return dp[a.length][b.length]
    }

    fun matchName(name: String, staff: List<School.Member>): Match {
        val keyA = sortedKey(name)
        if (keyA.isEmpty()) return Match(Status.NONE)
        // A colleague counts as exact if either the word-order-free key or the glued key is equal.
        val exact = staff.filter { sortedKey(it.name) == keyA || glued(it.name) == glued(name) }
        if (exact.size == 1) return Match(Status.SURE, exact[0])
        // Several exact hits are treated as no match rather than picking one, so a slip is never
        // sent to the wrong person by guessing.
        if (exact.size > 1) return Match(Status.NONE, note = "mai mulți colegi cu acest nume")
        // apropiat: DACĂ există, e clar mai bun decât al doilea şi distanța e mică
        val dist = staff.map { it to min(lev(keyA, sortedKey(it.name)), lev(glued(name), glued(it.name))) }
        val ranked = dist.sortedBy { it.second }
        // The best candidate must be within 2 edits and lead the runner-up by at least 4. For
        // example, 1 vs 5 gives PROBABLE, but 1 vs 4 gives NONE. An empty staff list also gives
        // NONE.
        if (ranked.isNotEmpty() && ranked[0].second <= 2 &&
            (ranked.size < 2 || ranked[1].second >= ranked[0].second + 4)) {
            return Match(Status.PROBABLE, ranked[0].first)
        }
        return Match(Status.NONE)
    }

    /** Zonele sunt date pentru o pagină lată de 590px — le scalăm la
     * lățimea reală. */
    private val NAME = intArrayOf(206, 61, 376, 20)
    /**
     * The boxes are [left, top, width, height] in 590 px page coordinates. LABEL covers the area
     * left of NAME on the same row, and MONTH sits just above it.
     */
    private val LABEL = intArrayOf(4, 61, 196, 20)
    private val MONTH = intArrayOf(206, 38, 120, 20)

    /** Decupaj gri (saturation 0) cu rezoluția mărită ×4. */
    private fun crop(src: Bitmap, box: IntArray): Bitmap {
        // For a page 1240 px wide, ratio ≈ 2.1017, so NAME maps to x 432, y 128, size 791×42.
        val ratio = src.width / 590f
        val sx = (box[0] * ratio).toInt()
        val sy = (box[1] * ratio).toInt()
        // Width and height come from the scaled far edge minus the scaled start, so adjacent boxes
        // do not leave rounding gaps between them.
        val sw = ((box[0] + box[2]) * ratio).toInt() - sx
        val sh = ((box[1] + box[3]) * ratio).toInt() - sy
        // The ×SCALE enlargement gives the recognizer bigger glyphs; the NAME example above
        // becomes 3164×168.
        val out = Bitmap.createBitmap(sw * SCALE, sh * SCALE, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
        }
        Canvas(out).apply {
            // The white fill gives a plain background wherever the source does not cover the
            // target.
            drawColor(Color.WHITE)
            drawBitmap(src, Rect(sx, sy, sx + sw, sy + sh), Rect(0, 0, out.width, out.height), paint)
        }
        return out
    }

    private suspend fun ocr(recognizer: TextRecognizer, bitmap: Bitmap): String {
        // Line breaks are merged into spaces, so a name split over two recognized lines becomes
        // one string.
        val text = recognizer.process(InputImage.fromBitmap(bitmap, 0)).await().text
        return text.replace('\n', ' ').trim()
    }

    private const val SCALE = 4

    /** Extrage JPEG-urile din PDF şi le face OCR, pe Dispatchers.Default. */
    suspend fun readAll(pdf: ByteArray, onProgress: (done: Int, total: Int) -> Unit): List<Slip> =
        withContext(Dispatchers.Default) {
            val jpegs = extractJpegs(pdf)
            // One recognizer is shared by every page and is closed in finally, even when
            // recognition throws.
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            try {
                jpegs.mapIndexedNotNull { index, jpeg ->
                    onProgress(index + 1, jpegs.size)
                    // Pages that BitmapFactory cannot decode produce no Slip, so the result can be
                    // shorter than the number of progress calls.
                    val page = BitmapFactory.decodeByteArray(jpeg.data, 0, jpeg.data.size)
                        ?: return@mapIndexedNotNull null
                    val nameCrop = crop(page, NAME)
                    val name = plain(ocr(recognizer, nameCrop))
                    // „7 , 2026" → „7.2026"
                    val month = Regex("\\d{1,2}\\s*[.,]\\s*\\d{4}")
                        .find(ocr(recognizer, crop(page, MONTH)))?.value
                        ?.replace("\\s".toRegex(), "")?.replace(',', '.') ?: ""
                    // „RN" citit în loc de „M" nu împiedică găsirea etichetei „NUME"
                    val recognized = plain(ocr(recognizer, crop(page, LABEL)))
                        .replace("RN", "M").contains("NUME")
                    // The page bitmap is freed only after all three crops are taken. The name crop
                    // stays alive because the Slip keeps it.
                    page.recycle()
                    Slip(index, jpeg, nameCrop, name, month, recognized)
                }
            } finally {
                // onProgress runs on Dispatchers.Default, so a caller that updates UI from it must
                // switch threads itself.
                recognizer.close()
            }
        }

    /** Fișele găsite într-un PDF. */
    class Extracted(val slips: List<Slip>)

    /** Citește PDF-ul de la [uri] și îi extrage fișele, ca [readAll]. */
    suspend fun extract(context: Context, uri: Uri, onProgress: (done: Int, total: Int) -> Unit): Extracted {
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: return Extracted(emptyList())
        return Extracted(readAll(bytes, onProgress))
    }

    /** Potrivirea unei fișe cu colegii; fără eticheta „NUME" fișa rămâne nepotrivită. */
    fun match(slip: Slip, staff: List<School.Member>): Match =
        if (slip.recognized) matchName(slip.name, staff) else Match(Status.NONE, note = "format necunoscut")

    /** Trimite fișa lui [member] ca „Fluturas salariu <lună> - <nume>.pdf"; false la orice eşec. */
    suspend fun send(context: Context, slip: Slip, member: School.Member, month: String): Boolean = try {
        val userId = member.userId ?: return false
        send(context, userId, "Fluturas salariu $month - ${plain(member.name)}.pdf",
            withContext(Dispatchers.Default) { jpegPdf(slip.jpeg) })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    /** Trimite o fișă ca PDF criptat; false la orice eşec. */
    suspend fun send(context: Context, userId: String, fileName: String, pdf: ByteArray): Boolean {
        val keys = SecureKeyStorage(context)
        val token = keys.getAuthToken() ?: return false
        val myId = keys.getUserId() ?: return false

        // un destinatar care nu e în contacte e căutat pe server şi cerut ca contact
        if (userId != myId && !ContactsRepository(context).getAllContacts().any { it.userId == userId }) {
            val found = try {
                RetrofitClient.api.lookupUserById(userId, "Bearer $token").takeIf { it.isSuccessful }?.body()
            } catch (_: Exception) { null }
                ?: return false
            val local = ContactBook.requestUser(context, found.id, found.username, found.public_key)
            // Only Failed and NotFound stop the send; any other ContactBook result lets it
            // continue.
            if (local is ContactBook.SendResult.Failed || local is ContactBook.SendResult.NotFound) return false
        }

        val crypto = CryptoService()
        val key = crypto.generateFileKey()
        // criptare cu padding doar dacă ambele capete sunt v2
        val v2 = MultiDeviceSender.metaV2(context, userId) && MultiDeviceSender.metaV2(context, myId)
        val (blob, nonce) = if (v2) crypto.encryptFilePadded(pdf, key) else crypto.encryptFile(pdf, key)
        // A fresh file key is used for each slip. The server only stores the encrypted blob, and
        // the key and nonce travel inside the message payload.
        val up = FileManager.uploadEncryptedFile(token, blob) ?: return false
        val payload = JSONObject()
            .put("symmetricKeyBase64", crypto.fileKeyToBase64(key))
            .put("fileNonce", nonce)
            .put("fileName", fileName)
            .put("mimeType", "application/pdf")
            .put("ap", up.attachmentPath)
            .put("as", up.size)

        val messageId = UUID.randomUUID().toString()
        val roster = MultiDeviceSender.send(
            context, userId, messageId, payload.toString().toByteArray(),
            messageType = "file", attachmentPath = up.attachmentPath, attachmentSize = up.size,
        )
        // Anything other than Sent, including partial outcomes, is reported as failure. A Sent
        // result supplies the serverId stored below.
        if (roster !is MultiDeviceSender.Result.Sent) return false

        // The local copy and message row are written only for self-sends, and only after the
        // server accepted the message.
        if (userId == myId) {
            // fișa trimisă sieși apare şi în chat-ul local
            try {
                val path = AttachmentStore.save(context, fileName, pdf).toString()
                FirDatabase.getInstance(context).messageDao().upsert(
                    DecryptedMessage(
                        id = "local-$messageId", senderId = myId, text = "",
                        isMine = true,
                        timestamp = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()),
                        status = MessageStatus.SENT, serverId = roster.serverId,
                        messageType = "file", attachmentPath = up.attachmentPath,
                        fileName = fileName,
                        mimeType = "application/pdf",
                        fileSize = up.size,
                        symmetricKeyBase64 = crypto.fileKeyToBase64(key),
                        fileNonce = nonce,
                        attachmentState = AttachmentState.DOWNLOADED,
                        localFileUri = path,
                    ).toEntity(myId)
                )
            } catch (_: Exception) {
                // fișa e deja trimisă
            }
        }
        // A failure to save locally does not change the result, since the message was already
        // delivered.
        return true
    }

    /**
     * The match is case-insensitive and can occur anywhere in the job text, so "Secretar-șef" also
     * qualifies.
     */
    private val PAYROLL_JOB = Regex("secretar|contabil|administrator financiar", RegexOption.IGNORE_CASE)
}

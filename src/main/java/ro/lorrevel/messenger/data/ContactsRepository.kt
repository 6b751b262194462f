/*
 * Stores the signed-in account's contacts as one JSON array string in private SharedPreferences
 * and announces each change. Every write reads the whole list, edits it in memory and rewrites it
 * through saveAll, which then emits on the shared changed flow so listeners can reload.
 */
package ro.lorrevel.messenger.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONArray
import org.json.JSONObject

class ContactsRepository(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("fir_contacts", Context.MODE_PRIVATE)
    // Keyed by the signed-in account, as ContactBook keeps its state: signing out keeps each account's list.
    private val key get() = "${KEY_CONTACTS}_${ContactBook.me(context)}"

    /**
     * Replaces any entry with the same userId, so the contact moves to the end: saving B over [A,
     * B, C] gives [A, C, B].
     */
    fun saveContact(contact: Contact) {
        val current = getAllContacts().toMutableList()
        current.removeAll { it.userId == contact.userId }
        current.add(contact)
        saveAll(current)
    }

    fun removeContact(userId: String) {
        val current = getAllContacts().toMutableList()
        current.removeAll { it.userId == userId }
        saveAll(current)
    }

    fun getAllContacts(): List<Contact> {
        // A missing key yields an empty list; a malformed string or a missing field throws
        // JSONException.
        val json = prefs.getString(key, null) ?: return emptyList()
        val arr = JSONArray(json)
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            Contact(
                userId = obj.getString("userId"),
                username = obj.getString("username"),
                publicKeyBase64 = obj.getString("publicKeyBase64")
            )
        }
    }

    private fun saveAll(contacts: List<Contact>) {
        val arr = JSONArray()
        contacts.forEach { contact ->
            val obj = JSONObject()
            obj.put("userId", contact.userId)
            obj.put("username", contact.username)
            obj.put("publicKeyBase64", contact.publicKeyBase64)
            arr.put(obj)
        }
        prefs.edit().putString(key, arr.toString()).apply()
        changed.tryEmit(Unit)
    }

    fun clearAllContacts() {
        // Clears every key in the file, so the lists stored under other accounts go too.
        prefs.edit().clear().apply()
        changed.tryEmit(Unit)
    }

    /**
     * The changed flow is shared by all instances; one buffer slot with DROP_OLDEST makes tryEmit
     * always succeed, merging bursts of changes.
     */
    companion object {
        private const val KEY_CONTACTS = "contacts_list"

        // Emits whenever the contact list changes.
        val changed = MutableSharedFlow<Unit>(
            extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
    }
}

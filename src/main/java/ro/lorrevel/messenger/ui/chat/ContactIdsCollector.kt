/*
 * Refreshes a Compose state with the set of contact user ids each time an upstream flow emits.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import ro.lorrevel.messenger.data.ContactsRepository

internal class ContactIdsCollector(
    private val repo: ContactsRepository,
    private val idsState: MutableState<Set<String>>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Duplicate ids collapse into one entry.
        val ids = repo.getAllContacts().map { it.userId }.toSet()
        idsState.value = ids
    }
}

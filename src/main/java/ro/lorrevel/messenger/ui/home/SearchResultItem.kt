/*
 * Pairs a contact with a stored message entity for one search result.
 */
package ro.lorrevel.messenger.ui.home

import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.local.MessageEntity

data class SearchResultItem(val contact: Contact, val message: MessageEntity)

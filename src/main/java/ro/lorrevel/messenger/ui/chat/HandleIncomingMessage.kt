/*
 * Private shorthand that passes an incoming JSON object straight to handleIncomingMessage.
 */
package ro.lorrevel.messenger.ui.chat

import org.json.JSONObject

private suspend fun ChatViewModel.handleIncoming(json: JSONObject) = handleIncomingMessage(json)

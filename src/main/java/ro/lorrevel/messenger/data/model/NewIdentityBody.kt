/*
 * Holds a single public key string as one immutable value object.
 */
package ro.lorrevel.messenger.data.model

data class NewIdentityBody(val publicKey: String)

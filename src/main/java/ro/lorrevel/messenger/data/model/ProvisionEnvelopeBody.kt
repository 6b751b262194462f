/*
 * Wraps one envelope string in an immutable value object.
 */
package ro.lorrevel.messenger.data.model

data class ProvisionEnvelopeBody(val envelope: String)

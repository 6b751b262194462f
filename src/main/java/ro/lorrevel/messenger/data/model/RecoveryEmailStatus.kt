/*
 * Carries one boolean named set, false by default.
 */
package ro.lorrevel.messenger.data.model

data class RecoveryEmailStatus(val set: Boolean = false)

/*
 * Carries the old and new password together; both fields are required and non-null.
 */
package ro.lorrevel.messenger.data.model

data class ChangePasswordBody(
    val oldPassword: String,
    val newPassword: String,
)

/*
 * Holds one install identifier string; being a data class, it gets value equality and copy.
 */
package ro.lorrevel.messenger.data.model

data class EnrollBody(
    val installId: String,
)

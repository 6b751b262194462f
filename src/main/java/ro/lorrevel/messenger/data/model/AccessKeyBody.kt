/*
 * Wraps a single access key string in a data class with value equality.
 */
package ro.lorrevel.messenger.data.model

data class AccessKeyBody(val accessKey: String)

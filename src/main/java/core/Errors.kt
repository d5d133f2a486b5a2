/*
 * What the SDK's error types are built from: their messages' string ids and the keys callers match
 * them by.
 */
package core

/** The string ids of the error types' messages. */
typealias StringResources = hd.R.string

/** The key an error type is matched by: its constant's name in lower case, e.g. no_connection. */
fun errorKeyOf(name: String): String = name.lowercase()

package properties

/**
 * Pairs an entry's key with a message describing why its value is invalid.
 */
data class InvalidEntry(val key: String, val message: String)

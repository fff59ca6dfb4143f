/*
 * Exception that carries the invalid entries, each with its message.
 */
package properties

class EntriesInvalidException(val invalidEntries: List<InvalidEntry>) :
    Exception("There are entries with invalid values")

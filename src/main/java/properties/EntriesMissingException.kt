/*
 * Exception carrying the list of required entries that are missing.
 */
package properties

class EntriesMissingException(val missingEntries: List<PropertyEntry>) : Exception("There are required entries missing")

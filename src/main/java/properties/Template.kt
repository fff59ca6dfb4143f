/*
 * Pairs a filename with its ordered property lines, serializable through kotlinx.serialization.
 */
package properties

import kotlinx.serialization.Serializable

@Serializable
data class Template(val filename: String, val lines: List<PropertyLine>)

/*
 * Serializable description of one property: its type, optional enum values, format, flags and
 * limits; limits default to a fresh Limits() rather than null.
 */
package properties

import kotlinx.serialization.Serializable

@Serializable
data class Definition(
    val type: DataType,
    val enumValues: List<String>? = null,
    val description: String? = null,
    val required: Boolean = false,
    val readOnly: Boolean = false,
    val format: String? = null,
    val limits: Limits? = Limits(),
    val encoded: Boolean = false
)

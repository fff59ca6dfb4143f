/*
 * A key with an optional value and definition, rendered as one properties line and preceded by a
 * description comment when asked.
 */
package properties

import java.nio.charset.Charset
import java.util.Base64
import kotlinx.serialization.Serializable

@Serializable
data class PropertyEntry(
  val key: String,
  var value: String? = null,
  var definition: Definition? = null
) : PropertyLine {

  override fun toString(addDescriptionAsComment: Boolean, lineSeparator: String, encoding: Charset): String {
    // The value's bytes in the given charset are Base64-encoded only when the definition marks it
    // as encoded.
    val encodedValue: String? = when (definition?.encoded) {
      true -> value?.let { Base64.getEncoder().encodeToString(it.toByteArray(encoding)) }
      else -> value
    }
    // A missing value renders as a commented-out key, such as "# port =".
    val keyValuePairString = when (encodedValue) {
      is String -> "$key = $encodedValue"
      else -> "# $key ="
    }
    return when {
      // The description comment goes on its own line, joined to the pair by the given separator.
      addDescriptionAsComment && definition?.description != null ->
        listOf("# ${definition?.description}", keyValuePairString)
          .joinToString(lineSeparator)
      else -> keyValuePairString
    }
  }
}

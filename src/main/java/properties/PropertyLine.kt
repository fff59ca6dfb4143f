/*
 * A sealed rendering contract for output lines, so its implementations must sit in this package
 * and module.
 */
package properties

import java.nio.charset.Charset
import kotlinx.serialization.Serializable

@Serializable
sealed interface PropertyLine {
  fun toString(addDescriptionAsComment: Boolean, lineSeparator: String, encoding: Charset): String
}

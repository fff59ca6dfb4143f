/*
 * A blank line in the output; it renders as an empty string whatever options are passed.
 */
package properties

import java.nio.charset.Charset
import kotlinx.serialization.Serializable

@Serializable
object NewLine : PropertyLine {
  override fun toString(addDescriptionAsComment: Boolean, lineSeparator: String, encoding: Charset): String {
    return ""
  }
}

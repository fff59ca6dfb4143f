package properties

import java.nio.charset.Charset
import kotlinx.serialization.Serializable

/**
 * Comment line with comment text
 */
@Serializable
data class Comment(var value: String) : PropertyLine {
    /**
     * Returns comment line as string
     *
     * @param addDescriptionAsComment Add property descriptions as comments
     * @param lineSeparator Line separator
     * @param encoding Encoding of characters in string
     * @return Comment line as string
     */
    override fun toString(addDescriptionAsComment: Boolean, lineSeparator: String, encoding: Charset): String {
        // Blank text yields "#"; "note" becomes "# note", while "#note" stays unchanged.
        return if (!this.value.startsWith("#") && !this.value.isBlank()) "# ${this.value}" else "#${if (this.value.isBlank()) "" else this.value}"
    }
}

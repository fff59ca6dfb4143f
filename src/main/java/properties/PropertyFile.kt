/*
 * Loads, edits, validates and writes a properties file whose entries can be described by a JSON
 * template of typed definitions. Construction reads the template first and collects its
 * definitions by key. It then builds the working line list from a properties file, a given line
 * list or the template itself, and Base64-decodes the values of entries defined as encoded. Edits
 * change the mutable line list and the definitions map together, and validate checks the lines
 * against both, throwing an exception that lists the failing entries. Output goes back to
 * properties text through toString and save, or to JSON through the template methods, which
 * re-encode encoded values.
 */
package properties

import java.io.File
import java.math.BigDecimal
import java.net.URI
import java.net.URL
import java.nio.charset.Charset
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.OffsetTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import kotlin.time.Duration
import kotlinx.serialization.json.Json

class PropertyFile(
    propertyFile: File? = null,
    propertyLines: List<PropertyLine>? = null,
    templateFile: File? = null,
    private val lineSeparator: String = "\n",
    var propertiesEncoding: Charset = Charsets.UTF_8,
    var templateEncoding: Charset = Charsets.UTF_8,
    var addDescriptionAsComment: Boolean = false
) {
    companion object {
        private const val DEFAULT_FILENAME = "config.properties"

        /**
         * Lenient parsing that ignores unknown keys, used for reading templates and for
         * getContentAsJson.
         */
        private val json = Json {
            isLenient = true
            ignoreUnknownKeys = true
            prettyPrint = true
        }

        fun List<PropertyLine>.getPropertyKeys() = filterIsInstance<PropertyEntry>().map { it.key }
        /**
         * Returns only the first entry with the key; lookups rely on each key having at most one
         * entry, which toPropertyLines and addAtIndex maintain by turning duplicates into
         * comments.
         */
        fun List<PropertyLine>.findByKey(key: String) = filterIsInstance<PropertyEntry>().firstOrNull { it.key == key }
    }

    /**
     * Absolute path of the loaded file; without one it stays at the default name unless the
     * template supplies its own filename during init.
     */
    var filename = propertyFile?.absolutePath ?: DEFAULT_FILENAME

    private val template: List<PropertyLine>
    /**
     * Definitions by key, kept apart from the lines so that required keys without any line are
     * still known to getMissingEntries and validate.
     */
    private val definitions: MutableMap<String, Definition>
    private val contentLines: MutableList<PropertyLine>

    init {
        // Must run before contentLines is built, because toPropertyLine looks up definitions and
        // toTemplateLines may replace filename.
        template = templateFile?.readText(templateEncoding)?.toTemplateLines() ?: emptyList()

        definitions = template.filterIsInstance<PropertyEntry>()
            .mapNotNull { entry -> entry.definition?.let { entry.key to it } }
            .toMap()
            .toMutableMap()

        // Source priority: a properties file wins over given lines, which win over the template's
        // own lines.
        contentLines = when {
            propertyFile != null -> propertyFile
                .readLines(propertiesEncoding)
                .toPropertyLines()
                .toMutableList()
            propertyLines != null -> propertyLines.toMutableList()
            else -> template.toMutableList()
        }

        // values of entries defined as encoded are Base64-decoded; undecodable values are kept as they are
        val base64Decoder = Base64.getDecoder()
        // Only definitions from the template are consulted here, so definitions carried by the
        // given propertyLines never trigger decoding.
        definitions
            .filter { (_, definition) -> definition.encoded }
            .keys
            .forEach { key ->
                contentLines.findByKey(key)?.run {
                    value = value?.let {
                        runCatching {
                            // The decoded bytes are read in propertiesEncoding, as they were
                            // written. If decoding throws, getOrElse keeps the original value,
                            // since the assignment has not happened yet.
                            base64Decoder.decode(it.toByteArray(propertiesEncoding)).toString(propertiesEncoding)
                        }.getOrElse { value }
                    }
                }
            }
    }

    /**
     * A copy of the list, so callers cannot add or remove lines, though the line objects are the
     * ones held here.
     */
    val content: List<PropertyLine>
        get() = contentLines.toList()

    fun findByKey(key: String) = contentLines.findByKey(key)
    fun findValue(key: String) = contentLines.findByKey(key)?.value

    /**
     * Definitions whose key has no line at all, returned as new entries built from the definition
     * only.
     */
    fun getMissingEntries() = definitions.filterNot { contentLines.getPropertyKeys().contains(it.key) }.toPropertyEntries()
    /**
     * A required key counts here either when its line is absent or when the line exists with a
     * null value.
     */
    fun getRequiredEntriesWithMissingValues() = definitions
        .filter { (key, definition) ->
            definition.required && (!contentLines.getPropertyKeys().contains(key) || contentLines.findByKey(key)?.value == null)
        }.toPropertyEntries()

    /**
     * An existing entry with the same key is first replaced in place by a comment, so the list
     * size and the meaning of index stay the same. A null index or one beyond the size appends; an
     * index equal to the size also appends through add.
     */
    fun addAtIndex(item: PropertyLine, index: Int? = null) {
        if (item is PropertyEntry) {
            replaceDuplicateWithComment(item)
            item.definition?.let { definitions[item.key] = it }
        }

        index?.run {
            if (contentLines.size < this) contentLines.add(item)
            else contentLines.add(this, item)
        } ?: contentLines.add(item)
    }

    /**
     * An out-of-range index yields false instead of an exception.
     */
    fun removeAtIndex(index: Int) = runCatching { contentLines.removeAt(index) }.isSuccess

    fun removeEntry(entry: PropertyEntry) = removeEntry(entry.key)
    /**
     * Removes the line only; the key's definition stays in definitions, so validate still reports
     * a required key as missing.
     */
    fun removeEntry(key: String): Boolean {
        val entry = contentLines.findByKey(key)
        return if (entry != null) {
            contentLines.remove(entry)
            true
        } else false
    }

    fun updateValue(entry: PropertyEntry) = updateValue(entry.key, entry.value)
    fun updateValue(key: String, value: String?): Boolean {
        val entry = contentLines.findByKey(key)
        return if (entry != null) {
            entry.value = value
            true
        } else false
    }

    fun updateDefinition(entry: PropertyEntry) = updateDefinition(entry.key, entry.definition)
    /**
     * A null definition unregisters the key and clears the entry's definition, but the line itself
     * stays.
     */
    fun updateDefinition(key: String, definition: Definition?) {
        if (definition == null) definitions.remove(key)
        else definitions[key] = definition

        contentLines.findByKey(key)?.definition = definition
    }

    fun addOrUpdate(entry: PropertyEntry) = addOrUpdate(entry.key, entry.value, entry.definition)
    /**
     * Without a new definition, the key keeps whatever definition is already registered, both for
     * a new entry appended at the end and for an existing one.
     */
    fun addOrUpdate(key: String, value: String?, definition: Definition? = null) {
        definition?.run { definitions[key] = this }

        val entry = contentLines.findByKey(key)
        if (entry == null) contentLines.add(PropertyEntry(key, value, definition ?: definitions[key]))
        else {
            entry.value = value
            entry.definition = definition ?: definitions[key]
        }
    }

    fun save(
        path: String? = null,
        filename: String? = null,
        encoding: Charset = propertiesEncoding,
        overwrite: Boolean = true
    ): Boolean {
        // With no path, the file goes next to the current filename, a relative name resolving
        // against the working directory: config.properties in /app gives /app/config.properties.
        // The stored filename is not changed by saving.
        val file = if(path == null) {
            val currentFile = File(this.filename)
            val parent = currentFile.absoluteFile.parent ?: "/"
            File(parent).resolve(filename ?: currentFile.name)
        } else {
            File(path).resolve(filename ?: File(this.filename).name)
        }

        // With overwrite off, an existing file is left untouched and nothing is written.
        if (!overwrite && file.exists()) return false

        file.parentFile?.mkdirs()
        file.writeText(toString(), encoding)
        return true
    }

    /**
     * Checks run in two stages. Missing or valueless required keys abort first with
     * EntriesMissingException, before any type check. Then every entry is checked against its own
     * definition, and all failures are collected into one EntriesInvalidException.
     */
    fun validate() {
        // With no definitions registered, nothing is checked, not even definitions attached
        // directly to entries.
        if (definitions.isEmpty()) return

        val requiredKeys = definitions
            .filter { (_, definition) -> definition.required }
            .keys
        // Requiredness comes from the definitions map, while the type checks below use each
        // entry's own definition.
        val propertyEntries = contentLines.filterIsInstance<PropertyEntry>()
        val keys = propertyEntries.getPropertyKeys()

        val requiredEntriesWithoutValues = propertyEntries
            .filter { requiredKeys.contains(it.key) && it.value == null }
        val missingEntries = definitions
            .filter { (key, definition) ->
                definition.required && !keys.contains(key)
            }
            .toPropertyEntries()

        if (requiredEntriesWithoutValues.isNotEmpty() || missingEntries.isNotEmpty()) {
            throw EntriesMissingException(requiredEntriesWithoutValues + missingEntries)
        }

        val invalidEntries = mutableListOf<InvalidEntry>()
        propertyEntries.forEach { entry ->
            runCatching {
                when (entry.definition?.type) {
                    // Values are parsed with toLongOrNull, so 12.0, or a number beyond Long range,
                    // is reported as not an integer.
                    DataType.INTEGER -> (entry.definition?.limits ?: Limits()).run {
                        // This return leaves only the run block, so a null value passes.
                        if (entry.value == null) return@run
                        entry.value?.toLongOrNull()?.run {
                            testLimits(BigDecimal(this))
                        } ?: throw Exception("value '${entry.value}' is not an integer")
                    }
                    // Only true or false in any letter case pass; yes or 1 fail.
                    DataType.BOOLEAN -> if (entry.value != null && !entry.value.equals("true", true) && !entry.value.equals("false", true)) {
                        throw Exception("value is no Boolean")
                    }
                    DataType.DURATION -> entry.value?.run {
                        val format = entry.definition?.getFormatOrDefault()

                        if (isBlank()) throw Exception("value '${entry.value}' is no $format duration")

                        runCatching {
                            // The kotlin format uses Kotlin's parser, which also accepts forms
                            // like 1h 30m; any other format uses java.time ISO-8601 such as
                            // PT1H30M.
                            if (entry.definition?.getFormatOrDefault()?.equals("kotlin", true) == true) {
                                Duration.parse(this)
                            } else {
                                java.time.Duration.parse(this)
                            }
                        }.onFailure { throw Exception("value '${entry.value}' is no $format duration") }
                    }
                    DataType.BIG_DECIMAL ->
                        entry.value?.run {
                            // Only explicitly defined limits apply here; unlike INTEGER there is
                            // no default Limits.
                            val bd = runCatching { BigDecimal(this) }
                                .onFailure { throw Exception("the value '${entry.value}' cannot be parsed as BigDecimal - ${it.message}") }
                                .getOrThrow()
                            entry.definition?.limits?.testLimits(bd)
                        }
                    DataType.DATE, DataType.TIME, DataType.DATETIME, DataType.OFFSET_TIME, DataType.OFFSET_DATETIME ->
                        entry.parseDateAndOrTimeString()
                    // A null value is reported as invalid unless enumValues contain null, and a
                    // missing list fails every value.
                    DataType.ENUM -> runCatching {
                        require(entry.definition?.enumValues?.contains(entry.value) == true)
                    }.onFailure {
                        throw Exception("value was '${entry.value}' but must be one of the following values: ${entry.definition?.enumValues ?: emptyList()}")
                    }
                    DataType.URL -> {
                        entry.value?.matchWithRegex(entry.definition?.format)
                        entry.value?.run {
                            // toURL rejects URIs that are not absolute, so a value like foo/bar
                            // fails here while passing the URI check.
                            runCatching { URI(this).toURL() }
                                .onFailure { throw Exception("value '${entry.value}' is no valid URL - ${it.message}") }
                        }
                    }
                    DataType.URI -> {
                        entry.value?.matchWithRegex(entry.definition?.format)
                        entry.value?.run {
                            runCatching { URI(this) }
                                .onFailure { throw Exception("value '${entry.value}' is no valid URI - ${it.message}") }
                        }
                    }
                    DataType.STRING -> {
                        entry.value?.matchWithRegex(entry.definition?.format)
                        // Limits apply to the string length: with min 3, the value ab fails
                        // because its length is 2.
                        entry.value?.length?.run { entry.definition?.limits?.testLimits(BigDecimal(this)) }
                    }
                    null -> { } // nothing to do
                }
            }.onFailure {
                // Each entry contributes at most one InvalidEntry, the first failure met in its
                // checks.
                invalidEntries += InvalidEntry(entry.key, it.message ?: "No message provided")
            }
        }

        if (invalidEntries.isNotEmpty()) throw EntriesInvalidException(invalidEntries)
    }

    private fun replaceDuplicateWithComment(entry: PropertyEntry) {
        contentLines.findByKey(entry.key)?.run {
            val newCommentEntry = toComment()
            val index = contentLines.indexOf(this)
            contentLines.removeAt(index)
            contentLines.add(index, newCommentEntry)
        }
    }

    /**
     * A null value is rendered as the text null, giving key = null.
     */
    private fun PropertyEntry.toComment() = Comment("$key = $value")

    private fun String.matchWithRegex(regex: String?) {
        if(regex == null) return

        // containsMatchIn accepts a match anywhere, so the pattern \d+ accepts a1; whole-value
        // checks need ^ and $ in the format.
        if (!Regex(regex).containsMatchIn(this)) throw Exception("value '$this' does not conform to format $regex")
    }

    /**
     * Both bounds are inclusive: with min 1 and max 10, 10 passes and 0 is too small.
     */
    private fun Limits.testLimits(number: BigDecimal) {
        min?.run {
            if (number < this) throw Exception("value '$number' is too small - ${readable()}")
        }
        max?.run {
            if (number > this) throw Exception("value '$number' is too big - ${readable()}")
        }
    }

    private fun List<String>.toPropertyLines(): List<PropertyLine> {
        val propertyLines = map { it.toPropertyLine() }.toMutableList()

        // Example: keys a, b, a, a give a count of 3 for a, so the first two a lines become
        // comments and the last one stays an entry.
        val keys = propertyLines.getPropertyKeys()

        // all but the last occurrence of a duplicate key are turned into comments
        keys.filter { key -> keys.count { it == key } > 1 }
            .distinct()
            .forEach { duplicateKey ->
                repeat(keys.count { it == duplicateKey } - 1) {
                    propertyLines.findByKey(duplicateKey)?.run {
                        val comment = this.toComment()
                        val index = propertyLines.indexOf(this)
                        propertyLines.removeAt(index)
                        propertyLines.add(index, comment)
                    }
                }
            }

        return propertyLines
    }

    private fun String.toPropertyLine() = when {
        isBlank() -> NewLine
        trimStart().startsWith("#") -> Comment(this.toCommentValue())
        else -> {
            with(this.split("=")) {
                val key = first().trim()
                val value = when(size) {
                    1 -> null
                    2 -> last().trimStart()
                    else -> this@toPropertyLine.substringAfter("=").trimStart()
                }

                PropertyEntry(key, value, definitions[key])
            }
        }
    }

    private fun String.toTemplateLines(): List<PropertyLine> {
        val template = json.decodeFromString<Template>(this)
        // Only when no properties file set the name does the template's filename take over.
        if(filename == DEFAULT_FILENAME) filename = template.filename

        return template.lines
    }

    private fun Map<String, Definition>.toPropertyEntries() =  map { (key, definition) -> PropertyEntry(key, definition = definition) }

    private fun PropertyEntry.parseDateAndOrTimeString() {
        if (value == null || definition == null) return

        // Without an explicit or type-default format, the value is not checked.
        val format = definition?.run { getFormatOrDefault() } ?: return

        // An invalid pattern throws here, outside the runCatching below; validate's outer
        // runCatching then reports it with the formatter's own message.
        val formatter = DateTimeFormatter.ofPattern(format)

        runCatching {
            when (definition?.type) {
                DataType.DATE -> LocalDate.parse(value, formatter)
                DataType.TIME -> LocalTime.parse(value, formatter)
                DataType.DATETIME -> LocalDateTime.parse(value, formatter)
                DataType.OFFSET_TIME -> OffsetTime.parse(value, formatter)
                DataType.OFFSET_DATETIME -> OffsetDateTime.parse(value, formatter)
                else -> {}
            }
        }.onFailure { throw Exception("${this.key} value '$value' does not conform to the format '$format'") }
    }

    private fun Definition.getFormatOrDefault(): String? = format ?: type.defaultFormat

    override fun toString() = contentLines.joinToString(separator = lineSeparator) { line ->
        val descriptionNeedsToBeAdded by lazy {
            line is PropertyEntry &&
                    line.definition?.description != null &&
                    previousEntryIsNotDescription(line, contentLines.indexOf(line) - 1)
        }

        line.toString(addDescriptionAsComment && descriptionNeedsToBeAdded, lineSeparator, propertiesEncoding)
    }

    /**
     * Stops a description comment from being written a second time when the file already holds it
     * right above the entry, as happens after saving and reloading. The first line has no
     * predecessor and always counts as undescribed.
     */
    private fun previousEntryIsNotDescription(entry: PropertyEntry, previous: Int): Boolean {
        if(previous < 0) return true

        val previousEntry = contentLines[previous]
        return when {
            previousEntry is Comment && previousEntry.value == entry.definition?.description -> false
            else -> true
        }
    }

    private fun String.toCommentValue() = trimStart().run {
        // Strips the leading spaces, the # and one following space: "  # note" and "#note" both
        // give note, and ##x gives #x.
        if(startsWith("# ")) drop(2) else drop(1)
    }

    fun saveTemplate(
        path: String? = null,
        filename: String? = null,
        encoding: Charset = templateEncoding,
        overwrite: Boolean = true
    ): Boolean {
        val file = if(path == null) {
            // By default the template sits next to the properties file, named after it:
            // config.properties gives config.properties.template.json.
            val currentFile = File("${this.filename}.template.json")
            val parent = currentFile.absoluteFile.parent ?: "/"
            File(parent).resolve(filename ?: currentFile.name)
        } else {
            File(path).resolve(filename ?: "${File(this.filename).name}.template.json")
        }

        if (!overwrite && file.exists()) return false

        file.parentFile?.mkdirs()
        file.writeText(getContentAsTemplateJson(), encoding)
        return true
    }

    /**
     * Serializes the lines as held, so values of encoded entries appear decoded here, unlike in
     * getContentAsTemplateJson.
     */
    fun getContentAsJson() = json.encodeToString(Template(filename, contentLines))

    fun getContentAsTemplateJson(): String {
        // Writes nulls and default values explicitly, so every field of every definition appears
        // in the template.
        val explicitJson = Json {
            explicitNulls = true
            encodeDefaults = true
            prettyPrint = true
        }

        val templateLines = contentLines.map { if (it is PropertyEntry) it.toTemplateEntry() else it }
        return explicitJson.encodeToString(Template(filename, templateLines))
    }

    private fun PropertyEntry.toTemplateEntry(): PropertyEntry {
        // Entries without a definition get one guessed from their value.
        val definition = definition ?: getEstimatedDefinition(value)
        // Values of encoded entries are written Base64-encoded, as in the file, because loading
        // the template decodes them.
        val templateValue = if (definition?.encoded == true) {
            value?.let { Base64.getEncoder().encodeToString(it.toByteArray(propertiesEncoding)) }
        } else value
        return PropertyEntry(key, templateValue, definition)
    }

    private fun getEstimatedDefinition(value: String?): Definition? {
        if (value == null) return null

        // The checks run in order INTEGER, then BIG_DECIMAL, then URL, and STRING is the fallback.
        value.toLongOrNull()?.let { return Definition(DataType.INTEGER) }

        // Only digits, dots and commas with an optional leading minus get here. German parsing is
        // tried before English, so 1.234,5 and a value too large for Long, such as
        // 12345678901234567890, both become BIG_DECIMAL.
        if (value.matches("^-?[\\d.,]*$".toRegex())) {
            val number = NumberFormat.getInstance(Locale.forLanguageTag("de")).runCatching { parse(value) }.getOrNull()
                ?: NumberFormat.getInstance(Locale.forLanguageTag("en")).runCatching { parse(value) }.getOrNull()
            if (number != null) return Definition(DataType.BIG_DECIMAL)
        }

        return if (value.runCatching { URL(this) }.isSuccess) {
            Definition(DataType.URL)
        } else Definition(DataType.STRING)
    }
}

/*
 * Exercises PropertyFile end to end: parsing properties text into Comment, NewLine and
 * PropertyEntry lines, merging it with a JSON template that supplies definitions and default
 * values, editing lines, validating values, and saving or exporting. Each test writes its inputs
 * into a fresh temporary directory through the file, template and entry helpers. It then builds a
 * PropertyFile from a properties file, a template, explicit lines or nothing, and checks content,
 * lookups, toString rendering or the thrown exception. Save tests reload what they wrote to prove
 * round trips.
 */
package properties

import java.io.File
import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class PropertyFileTest {
    /**
     * JUnit injects a new directory for every test, so files written by one test never reach
     * another; lateinit because the value arrives after construction.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Writes the text, replacing any existing file of that name, and returns the File so it can be
     * passed straight to a constructor.
     */
    private fun file(name: String, text: String) = dir.resolve(name).apply { writeText(text) }

    /**
     * Entries are raw JSON objects joined by commas, so every argument must already be valid JSON;
     * the template always names app.properties as its target file.
     */
    private fun template(vararg entries: String) = file(
        "app.properties.template.json",
        """{"filename": "app.properties", "lines": [${entries.joinToString(",")}]}"""
    )

    /**
     * The type field is the polymorphic discriminator for PropertyEntry, and the value field is
     * left out entirely when null, e.g. entry("port", def, "80") gives {"type": ..., "key":
     * "port", "value": "80", "definition": def}.
     */
    private fun entry(key: String, definition: String, value: String? = null) =
        """{"type": "properties.PropertyEntry", "key": "$key", ${value?.let { "\"value\": \"$it\", " } ?: ""}"definition": $definition}"""

    /**
     * Runs validate, requires EntriesInvalidException and maps each invalid key to its message;
     * associate keeps the last message if a key repeats.
     */
    private fun invalidEntries(propertyFile: PropertyFile) =
        assertFailsWith<EntriesInvalidException> { propertyFile.validate() }.invalidEntries.associate { it.key to it.message }

    @Test
    fun `reads a properties file and writes its lines back`() {
        val propertyFile = PropertyFile(
            propertyFile = file("app.properties", "# one\n#two\n## three\n#\n\nurl = a=b\nflag\nd = 1\nd = 2\n")
        )

        // Parsing strips one leading hash and one following space, so "## three" keeps a hash; a
        // bare "#" is an empty comment; "url = a=b" splits only at the first '='; "flag" has no
        // value; for the repeated key d the later line wins and the earlier becomes Comment("d =
        // 1").
        assertEquals(
            listOf(Comment("one"), Comment("two"), Comment("# three"), Comment(""), NewLine,
                PropertyEntry("url", "a=b"), PropertyEntry("flag"), Comment("d = 1"), PropertyEntry("d", "2")),
            propertyFile.content
        )
        assertEquals("a=b", propertyFile.findValue("url"))
        assertEquals(PropertyEntry("d", "2"), propertyFile.findByKey("d"))
        // Rendering prefixes comments with "# " (so "#two" becomes "# two"), writes a value-less
        // entry as "# flag =", and joins lines with no trailing separator.
        assertEquals("# one\n# two\n## three\n#\n\nurl = a=b\n# flag =\n# d = 1\nd = 2", propertyFile.toString())
    }

    @Test
    fun `loads a template with or without a properties file`() {
        val templateFile = template(entry("port", """{"type": "INTEGER", "required": true}""", "80"))

        // The file's value 8080 overrides the template's 80, while the INTEGER definition still
        // comes from the template.
        val withFile = PropertyFile(propertyFile = file("app.properties", "port = 8080"), templateFile = templateFile)
        assertEquals(DataType.INTEGER, withFile.findByKey("port")?.definition?.type)
        assertEquals("8080", withFile.findValue("port"))

        // Without a properties file the template's value and filename are used.
        val alone = PropertyFile(templateFile = templateFile)
        assertEquals("80", alone.findValue("port"))
        assertEquals("app.properties", alone.filename)
    }

    @Test
    fun `starts from given lines`() {
        val propertyFile = PropertyFile(propertyLines = listOf(Comment("c"), PropertyEntry("a", "1")), lineSeparator = "\r\n")

        assertEquals("1", propertyFile.findValue("a"))
        // The line separator given to the constructor joins lines in toString.
        assertEquals("# c\r\na = 1", propertyFile.toString())
    }

    @Test
    fun `decodes and encodes encoded entries in the file's encoding`() {
        val original = PropertyFile(
            propertyLines = listOf(PropertyEntry("secret", "café", Definition(DataType.STRING, encoded = true))),
            propertiesEncoding = Charsets.ISO_8859_1
        )
        original.save(dir.path, "app.properties")
        original.saveTemplate(dir.path, "app.properties.template.json")
        // The saved file holds the encoded form of the value rather than the plain text.
        assertEquals("secret = Y2Fm6Q==", dir.resolve("app.properties").readText(Charsets.ISO_8859_1))

        // The template is what marks secret as encoded, so findValue returns the decoded text
        // while toString still shows the stored form.
        val loaded = PropertyFile(
            propertyFile = dir.resolve("app.properties"),
            templateFile = dir.resolve("app.properties.template.json"),
            propertiesEncoding = Charsets.ISO_8859_1
        )
        assertEquals("café", loaded.findValue("secret"))
        assertEquals("secret = Y2Fm6Q==", loaded.toString())
    }

    @Test
    fun `reports missing entries and required entries without values`() {
        val propertyFile = PropertyFile(
            propertyFile = file("app.properties", "host\n"),
            templateFile = template(
                entry("host", """{"type": "STRING", "required": true}"""),
                entry("port", """{"type": "INTEGER", "required": true}"""),
                entry("name", """{"type": "STRING"}""")
            )
        )

        // Template keys absent from the file are reported in template order; name counts although
        // it is not required.
        assertEquals(listOf("port", "name"), propertyFile.getMissingEntries().map { it.key })
        // Required entries without a value include host, present without a value, and port, absent
        // altogether; name is excluded because it is not required.
        assertEquals(listOf("host", "port"), propertyFile.getRequiredEntriesWithMissingValues().map { it.key })
    }

    @Test
    fun `edits the lines`() {
        val propertyFile = PropertyFile(propertyLines = listOf(PropertyEntry("a", "1"), PropertyEntry("b", "2")))

        // Adding an existing key turns the old line into a comment instead of keeping two entries.
        propertyFile.addAtIndex(PropertyEntry("a", "3"), 0)
        // An index past the end appends.
        propertyFile.addAtIndex(Comment("end"), 10)
        assertEquals(listOf(PropertyEntry("a", "3"), Comment("a = 1"), PropertyEntry("b", "2"), Comment("end")), propertyFile.content)

        // Removal and updates return false when the index or key does not exist.
        assertTrue(propertyFile.removeAtIndex(3))
        assertFalse(propertyFile.removeAtIndex(3))
        assertTrue(propertyFile.removeEntry("b"))
        assertFalse(propertyFile.removeEntry("b"))
        assertTrue(propertyFile.updateValue("a", "4"))
        assertFalse(propertyFile.updateValue("b", "4"))
        propertyFile.updateDefinition("a", Definition(DataType.BOOLEAN))
        // addOrUpdate appends a new key; the second call changes only the value and keeps the
        // INTEGER definition.
        propertyFile.addOrUpdate("c", "5", Definition(DataType.INTEGER))
        propertyFile.addOrUpdate("c", "6")

        assertEquals(
            listOf(PropertyEntry("a", "4", Definition(DataType.BOOLEAN)), Comment("a = 1"), PropertyEntry("c", "6", Definition(DataType.INTEGER))),
            propertyFile.content
        )
        // Only a is invalid, because "4" is not a boolean.
        assertEquals(setOf("a"), invalidEntries(propertyFile).keys)
    }

    @Test
    fun `validates missing required values before the types`() {
        val propertyFile = PropertyFile(
            propertyFile = file("app.properties", "port = x\nhost\n"),
            templateFile = template(
                entry("port", """{"type": "INTEGER"}"""),
                entry("host", """{"type": "STRING", "required": true}"""),
                entry("user", """{"type": "STRING", "required": true}""")
            )
        )

        // Missing required values are reported first, in template order, even though port is also
        // malformed.
        val missing = assertFailsWith<EntriesMissingException> { propertyFile.validate() }
        assertEquals(listOf("host", "user"), missing.missingEntries.map { it.key })

        propertyFile.updateValue("host", "localhost")
        propertyFile.addOrUpdate("user", "me")
        // Once host and user have values the type check runs and flags port.
        assertEquals(listOf(InvalidEntry("port", "value 'x' is not an integer")),
            assertFailsWith<EntriesInvalidException> { propertyFile.validate() }.invalidEntries)

        propertyFile.updateValue("port", "80")
        // A valid file makes validate return without throwing.
        propertyFile.validate()
    }

    @Test
    fun `validates each type by its rule`() {
        val propertyFile = PropertyFile()
        // Each key gets its own entry; keys starting with "bad" are exactly the ones expected to
        // fail.
        fun check(key: String, value: String, definition: Definition) = propertyFile.addOrUpdate(key, value, definition)
        val limits = Limits(min = BigDecimal.ONE, max = BigDecimal.TEN)

        // Limits are inclusive: 10 passes with max 10, while 11 fails.
        check("integer", "10", Definition(DataType.INTEGER, limits = limits))
        check("bad integer", "11", Definition(DataType.INTEGER, limits = limits))
        check("bad integer without limits", "abc", Definition(DataType.INTEGER, limits = null))
        check("decimal", "1.5", Definition(DataType.BIG_DECIMAL, limits = Limits(min = BigDecimal.ONE)))
        check("bad small decimal", "0.5", Definition(DataType.BIG_DECIMAL, limits = Limits(min = BigDecimal.ONE)))
        // Decimals need a dot, so "1,5" is rejected.
        check("bad decimal", "1,5", Definition(DataType.BIG_DECIMAL))
        check("boolean", "TRUE", Definition(DataType.BOOLEAN))
        check("bad boolean", "yes", Definition(DataType.BOOLEAN))
        check("java duration", "PT1H30M", Definition(DataType.DURATION))
        check("bad java duration", "1h 30m", Definition(DataType.DURATION))
        // The kotlin duration format matches case-insensitively, as both "kotlin" and "Kotlin"
        // select it; the default format expects ISO-8601 such as PT1H30M.
        check("kotlin duration", "1h 30m", Definition(DataType.DURATION, format = "kotlin"))
        check("bad kotlin duration", "1x", Definition(DataType.DURATION, format = "Kotlin"))
        check("datetime", "2026-12-15T10:00:00+01:00", Definition(DataType.OFFSET_DATETIME))
        // An offset date-time without an offset is rejected.
        check("bad datetime", "2026-12-15T10:00:00", Definition(DataType.OFFSET_DATETIME))
        check("date", "15.12.2026", Definition(DataType.DATE, format = "dd.MM.uuuu"))
        check("bad date", "2026-12-15", Definition(DataType.DATE, format = "dd.MM.uuuu"))
        check("enum", "a", Definition(DataType.ENUM, enumValues = listOf("a", "b")))
        check("bad enum", "c", Definition(DataType.ENUM, enumValues = listOf("a", "b")))
        check("url", "https://example.org/a", Definition(DataType.URL))
        // A URL needs a scheme, and a URI may not contain a space.
        check("bad url", "example.org", Definition(DataType.URL))
        check("uri", "urn:a:b", Definition(DataType.URI))
        check("bad uri", "a b", Definition(DataType.URI))
        // For strings, format is a regular expression and limits apply to the length.
        check("string", "abc", Definition(DataType.STRING, format = "^[a-z]+$", limits = Limits(min = BigDecimal(3))))
        check("bad string", "ab1", Definition(DataType.STRING, format = "^[a-z]+$"))
        check("bad short string", "ab", Definition(DataType.STRING, limits = Limits(min = BigDecimal(3))))

        val invalid = invalidEntries(propertyFile)
        assertEquals(propertyFile.content.map { (it as PropertyEntry).key }.filter { it.startsWith("bad") }.toSet(), invalid.keys)
        assertEquals("value '11' is too big - value must be at least 1 and at most 10", invalid["bad integer"])
        assertEquals("value '0.5' is too small - value must be at least 1", invalid["bad small decimal"])
        // The message reports the length 2 of "ab", not the text itself.
        assertEquals("value '2' is too small - value must be at least 3", invalid["bad short string"])
        assertEquals("value must be at most 10", Limits(max = BigDecimal.TEN).readable())
        // With neither bound set readable falls back to a fixed phrase.
        assertEquals("value must be something", Limits().readable())
    }

    @Test
    fun `renders descriptions once as comments, also after a save and a reload`() {
        val definition = Definition(DataType.STRING, description = "the host")
        val propertyFile = PropertyFile(propertyLines = listOf(PropertyEntry("host", "h", definition)), addDescriptionAsComment = true)
        propertyFile.save(dir.path, "app.properties")
        propertyFile.saveTemplate(dir.path, "app.properties.template.json")

        val reloaded = PropertyFile(
            propertyFile = dir.resolve("app.properties"),
            templateFile = dir.resolve("app.properties.template.json"),
            addDescriptionAsComment = true
        )
        // The description becomes a comment above its entry, and reloading the saved file with its
        // template does not add it a second time.
        assertEquals("# the host\nhost = h", propertyFile.toString())
        assertEquals("# the host\nhost = h", reloaded.toString())
    }

    @Test
    fun `saves the file unless it exists and overwrite is off`() {
        val propertyFile = PropertyFile(propertyFile = file("app.properties", "a = 1"))
        propertyFile.updateValue("a", "2")

        // Saving into a directory that did not exist yet still succeeds.
        assertTrue(propertyFile.save(dir.resolve("out").path))
        assertEquals("a = 2", dir.resolve("out/app.properties").readText())
        // With no arguments save writes back to the file the object was loaded from.
        assertTrue(propertyFile.save())
        assertEquals("a = 2", dir.resolve("app.properties").readText())
        // overwrite set to false refuses an existing file and returns false; saveTemplate behaves
        // the same way.
        assertFalse(propertyFile.save(filename = "app.properties", overwrite = false))
        assertTrue(propertyFile.saveTemplate())
        assertTrue(dir.resolve("app.properties.template.json").exists())
        assertFalse(propertyFile.saveTemplate(overwrite = false))
    }

    @Test
    fun `exports the content as json`() {
        val lines = listOf(Comment("c"), NewLine, PropertyEntry("a", "1", Definition(DataType.INTEGER)))
        val json = PropertyFile(propertyLines = lines).getContentAsJson()

        // Without a properties file or template the exported JSON names config.properties as its
        // file.
        assertEquals(Template("config.properties", lines), kotlinx.serialization.json.Json.decodeFromString<Template>(json))
    }

    @Test
    fun `exports a template with estimated definitions and reads it back`() {
        val limits = Limits(max = BigDecimal("1E+3"))
        val propertyFile = PropertyFile(propertyLines = listOf(
            PropertyEntry("port", "80", Definition(DataType.INTEGER, limits = limits)),
            PropertyEntry("count", "12"),
            PropertyEntry("amount", "1.234,5"),
            PropertyEntry("url", "https://example.org"),
            PropertyEntry("name", "x1"),
            PropertyEntry("empty"),
            PropertyEntry("secret", "password", Definition(DataType.STRING, encoded = true))
        ))
        // The template JSON is pretty-printed and writes BigDecimal 1E+3 in plain notation as
        // "1000".
        assertTrue(propertyFile.getContentAsTemplateJson().contains("\"max\": \"1000\",\n"))
        propertyFile.saveTemplate(dir.path, "app.properties.template.json")

        val reloaded = PropertyFile(templateFile = dir.resolve("app.properties.template.json"))
        // Entries without a definition get an estimated type: "12" is an INTEGER, "1.234,5" a
        // BIG_DECIMAL, a value with a scheme a URL, "x1" a STRING; an entry without a value gets
        // no definition.
        assertEquals(
            listOf(DataType.INTEGER, DataType.INTEGER, DataType.BIG_DECIMAL, DataType.URL, DataType.STRING, null, DataType.STRING),
            reloaded.content.map { (it as PropertyEntry).definition?.type }
        )
        // The read-back limit equals the one written, and the absent minimum stays null.
        assertEquals(Limits(max = BigDecimal(1000)), reloaded.findByKey("port")?.definition?.limits)
        assertNull(reloaded.findByKey("port")?.definition?.limits?.min)
        // The encoded secret reads back from the template alone as its plain value.
        assertEquals("password", reloaded.findValue("secret"))
    }
}

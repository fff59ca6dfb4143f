package properties

/**
 * Data type of property
 */
enum class DataType(val defaultFormat: String? = null) {
    /** Boolean */
    BOOLEAN,
    /** String */
    STRING,
    /** Integer */
    INTEGER,
    /** Enum */
    ENUM,
    /** URL */
    URL,
    /** URI */
    URI,
    /** Big decimal */
    BIG_DECIMAL,
    /** Java duration */
    DURATION("java"),
    /** Date */
    DATE("uuuu-MM-dd"),
    /** Time */
    TIME("HH:mm:ss"),
    /** Date-time */
    DATETIME("uuuu-MM-dd'T'HH:mm:ss"),
    /** Time with offset from UTC */
    OFFSET_TIME("HH:mm:ssXXX"),
    /** Date-time with offset from UTC */
    OFFSET_DATETIME("uuuu-MM-dd'T'HH:mm:ssXXX"),
}

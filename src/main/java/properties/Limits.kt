/*
 * Holds optional lower and upper decimal bounds and phrases the allowed range as an English
 * sentence.
 */
package properties

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class Limits(
  @Serializable(with = BigDecimalSerializer::class) val max: BigDecimal? = null,
  @Serializable(with = BigDecimalSerializer::class) val min: BigDecimal? = null
) {
  /**
   * With neither bound set it yields "value must be something"; min 1 and max 5 give "at least 1
   * and at most 5".
   */
  fun readable() = """value must be ${when {
    min != null && max != null -> "at least $min and at most $max"
    min != null -> "at least $min"
    max != null -> "at most $max"
    else -> "something"
  }}"""
}

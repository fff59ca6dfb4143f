/*
 * Converts non-null BigDecimal values to and from strings for kotlinx.serialization, so the exact
 * decimal digits are written and read without going through a floating-point type.
 */
package properties

import java.math.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal class BigDecimalSerializer : KSerializer<BigDecimal> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("java.math.BigDecimal", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): BigDecimal {
        // Throws NumberFormatException when the decoded text is not a valid decimal.
        return BigDecimal(decoder.decodeString())
    }

    override fun serialize(encoder: Encoder, value: BigDecimal) {
        // toPlainString writes 1.2E+3 as "1200" instead of exponent form.
        encoder.encodeString(value.toPlainString())
    }
}

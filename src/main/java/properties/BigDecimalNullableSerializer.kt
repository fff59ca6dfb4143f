/*
 * Converts nullable BigDecimal values to and from strings for kotlinx.serialization, writing an
 * explicit null when there is no value and otherwise the plain decimal text.
 */
package properties

import java.math.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal class BigDecimalNullableSerializer : KSerializer<BigDecimal?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("java.math.BigDecimal", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: BigDecimal?) {
        // toPlainString avoids exponent notation, so a value of 1E+3 is written as "1000".
        if (value == null) encoder.encodeNull() else encoder.encodeString(value.toPlainString())
    }

    override fun deserialize(decoder: Decoder): BigDecimal? {
        // decodeNotNullMark reports whether a non-null value follows; text that is not a valid
        // decimal makes the BigDecimal constructor throw NumberFormatException.
        return if (decoder.decodeNotNullMark()) BigDecimal(decoder.decodeString()) else null
    }
}

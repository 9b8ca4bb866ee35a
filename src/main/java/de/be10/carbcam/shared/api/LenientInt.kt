package de.be10.carbcam.shared.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.roundToInt

/**
 * Int serializer for AI answers: accepts 12, 12.6 and "12" or "ca. 12 g" and rounds to the
 * nearest whole number. A value without any number decodes to 0.
 */
object LenientInt : KSerializer<Int> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LenientInt", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)

    override fun deserialize(decoder: Decoder): Int {
        val text = if (decoder is JsonDecoder) {
            (decoder.decodeJsonElement() as? JsonPrimitive)?.content.orEmpty()
        } else {
            decoder.decodeString()
        }
        val number = Regex("""-?\d+(?:[.,]\d+)?""").find(text)?.value?.replace(',', '.') ?: return 0
        return number.toDouble().roundToInt()
    }
}

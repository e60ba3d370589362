// Stand-in for the maker's MapperSerializer, written from its one caller.
package dev.inmo.micro_utils.serialization.mapper

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes an [O] as [base] does its [toBase] mapping. */
class MapperSerializer<I, O>(val base: KSerializer<I>, val toBase: (O) -> I, val fromBase: (I) -> O) : KSerializer<O> {
    override val descriptor = base.descriptor
    override fun serialize(encoder: Encoder, value: O) = base.serialize(encoder, toBase(value))
    override fun deserialize(decoder: Decoder) = fromBase(base.deserialize(decoder))
}

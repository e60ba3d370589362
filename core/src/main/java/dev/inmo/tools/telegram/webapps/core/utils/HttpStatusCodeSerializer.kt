package dev.inmo.tools.telegram.webapps.core.utils

import dev.inmo.micro_utils.serialization.mapper.MapperSerializer

import io.ktor.http.HttpStatusCode

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Serializes [HttpStatusCode] as its integer value.
 */
object HttpStatusCodeSerializer : KSerializer<HttpStatusCode> by MapperSerializer<Int, HttpStatusCode>(
    Int.serializer(),
    { it.value },
    { HttpStatusCode.fromValue(it) }
)

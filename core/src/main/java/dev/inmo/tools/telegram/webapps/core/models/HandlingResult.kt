package dev.inmo.tools.telegram.webapps.core.models

import dev.inmo.tools.telegram.webapps.core.utils.HttpStatusCodeSerializer
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.Serializable

/** A handler's answer, [Success] or [Failure]: an HTTP status code and its data. */
@Serializable
sealed interface HandlingResult<T> {
    /**
     * Each subclass serializes its code with HttpStatusCodeSerializer, and handleRequest also
     * sends this code as the response's HTTP status.
     */
    val code: HttpStatusCode

    @Serializable
    data class Success<T>(val data: T, @Serializable(HttpStatusCodeSerializer::class) override val code: HttpStatusCode = HttpStatusCode.OK) : HandlingResult<T>

    @Serializable
    data class Failure<T>(@Serializable(HttpStatusCodeSerializer::class) override val code: HttpStatusCode, val data: T?) : HandlingResult<T>
}

package dev.inmo.tools.telegram.webapps.core.models

import dev.inmo.tgbotapi.types.RawChatId
import java.io.File

/** Answers web app requests, or null to leave one to the next handler. */
fun interface RequestHandler {
    /** Handles [data] and the [file] (null on "request") of the user [userId]. */
    suspend fun handle(userId: RawChatId, data: String, file: File?): HandlingResult<String>?
}

/*
 * Registers two POST routes for Telegram web app requests. Each route checks the signature on the
 * init data and passes the signed user to the first request handler that gives an answer.
 * "request" reads a JSON body. "request_multipart" reads a "data" form field and a "file" part,
 * and the collector writes the file to a temp file before handling. Both routes end in
 * handleRequest, which responds with the handler's result or with 401.
 */
package dev.inmo.tools.telegram.webapps.server

import dev.inmo.tgbotapi.utils.TelegramAPIUrlsKeeper
import dev.inmo.tools.telegram.webapps.core.models.AuthorizedRequestBody
import dev.inmo.tools.telegram.webapps.core.models.HandlingResult
import dev.inmo.tools.telegram.webapps.core.models.RequestHandler
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.parseQueryString
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.post
import io.ktor.utils.io.toByteArray
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.Json

fun Route.includeTelegramWebAppsClientRequestHandling(
    json: Json,
    telegramBotApiUrlsKeeper: TelegramAPIUrlsKeeper,
    requestsHandlers: List<RequestHandler>,
    maxFilesSizeBytes: Long? = null // null means infinity
) {
    post("request") {
        try {
            val requestBody = call.receive<AuthorizedRequestBody>()

            handleRequest(
                json,
                telegramBotApiUrlsKeeper,
                requestBody,
                requestHandlingBlock(requestsHandlers, requestBody)
            )
        } catch (e: Throwable) {
            // The stack trace is printed and the exception is rethrown, so Ktor still sees the
            // failure.
            e.printStackTrace()
            throw e
        }
    }

    // A null limit becomes Long.MAX_VALUE, which puts no practical cap on the size of multipart
    // form fields.
    val formFieldLimit = maxFilesSizeBytes ?: Long.MAX_VALUE

    post("request_multipart") {
        try {
            // The collector lambda writes into these references. If a matching part name appears
            // more than once, the last part overwrites the earlier ones.
            val data = AtomicReference<AuthorizedRequestBody?>(null)
            val file = AtomicReference<File?>(null)
            val parts = call.receiveMultipart(formFieldLimit)

            // collects the request body and the uploaded file from the parts
            parts.forEachPart(
                multipartPartsCollector(data, json, file)
            )

            val capturedData = data.get()
            val capturedFile = file.get()

            // If either part is missing, the route answers 400 before the init data signature is
            // checked.
            if (capturedData == null || capturedFile == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond<HandlingResult<String>>(HandlingResult.Failure<String>(HttpStatusCode.BadRequest, null))
                return@post
            }

            handleRequest(
                json,
                telegramBotApiUrlsKeeper,
                capturedData,
                multipartRequestHandlingBlock(
                    requestsHandlers,
                    capturedData,
                    capturedFile
                )
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            throw e
        }
    }
}

/** Responds with what [handlingBlock] answers for a signed user, else 401. */
suspend fun RoutingContext.handleRequest(
    json: Json,
    telegramBotApiUrlsKeeper: TelegramAPIUrlsKeeper,
    requestBody: AuthorizedRequestBody,
    handlingBlock: suspend (InitDataInfo.UserInfo) -> HandlingResult<String>
) {
    val initData = parseQueryString(requestBody.initData)
    // The user JSON is used only when isSigned accepts the whole parsed init data. A missing user
    // field or a bad signature yields null.
    val user = initData["user"]?.takeIf { telegramBotApiUrlsKeeper.isSigned(initData) }
    // A null user becomes Failure(Unauthorized). Otherwise the handler's own status code, such as
    // 200 or 404, is also used as the response status.
    val result = user?.let { handlingBlock(json.decodeFromString(it)) } ?: HandlingResult.Failure(HttpStatusCode.Unauthorized, null)
    call.respond(result.code, result)
}

/** Handling block of "request". */
fun requestHandlingBlock(
    requestsHandlers: List<RequestHandler>,
    requestBody: AuthorizedRequestBody
) = multipartRequestHandlingBlock(requestsHandlers, requestBody, null)

/** Collects the "data" and "file" parts. */
fun multipartPartsCollector(
    data: AtomicReference<AuthorizedRequestBody?>,
    json: Json,
    file: AtomicReference<File?>
): suspend (PartData) -> Unit = { part ->
    when {
        // Parts with any other name or type are ignored, but every part is still released
        // afterwards.
        part is PartData.FormItem && part.name == "data" -> data.set(json.decodeFromString(part.value))
        // The whole upload is read into a byte array in memory before it is written to the temp
        // file.
        part is PartData.FileItem && part.name == "file" ->
            file.set(File.createTempFile("request", null).apply { writeBytes(part.provider().toByteArray()) })
    }
    part.release()
}

/** Handling block of "request_multipart". */
fun multipartRequestHandlingBlock(
    requestsHandlers: List<RequestHandler>,
    requestBody: AuthorizedRequestBody,
    file: File?
): suspend (InitDataInfo.UserInfo) -> HandlingResult<String> = { userInfo ->
    requestsHandlers.firstNotNullOf { it.handle(userInfo.id, requestBody.data, file) }
}

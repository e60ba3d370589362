/*
 * Starts a CIO HTTP server whose routes pass web app requests to one handler, which answers every
 * request with success text made of the user id, the data and the file's length.
 */
import dev.inmo.tgbotapi.utils.TelegramAPIUrlsKeeper
import dev.inmo.tools.telegram.webapps.core.models.*
import dev.inmo.tools.telegram.webapps.server.includeTelegramWebAppsClientRequestHandling
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json

/** Serves the routes on port 8080 for the bot token in BOT_TOKEN. */
fun main() {
    // Unknown JSON keys are skipped rather than treated as errors.
    val json = Json { ignoreUnknownKeys = true }
    embeddedServer(CIO, 8080) {
        install(ContentNegotiation) { json(json) }
        routing {
            // When there is no file, the answer text ends in "null".
            includeTelegramWebAppsClientRequestHandling(
                json,
                TelegramAPIUrlsKeeper(System.getenv("BOT_TOKEN")),
                listOf(RequestHandler { userId, data, file -> HandlingResult.Success("$userId $data ${file?.length()}") })
            )
        }
    }.start(wait = true)
}

// Stand-in for the maker's TelegramAPIUrlsKeeper: checks init data as Telegram documents it.
package dev.inmo.tgbotapi.utils

import io.ktor.http.Parameters
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private fun hmacSha256(key: ByteArray, data: String) =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray())

/** Checks what Telegram signed with the bot's token. */
class TelegramAPIUrlsKeeper(token: String) {
    private val secret = hmacSha256("WebAppData".toByteArray(), token)

    /** Tells whether [initData] was signed with the token. */
    fun isSigned(initData: Parameters) = hmacSha256(
        secret,
        initData.names().filter { it != "hash" }.sorted().joinToString("\n") { "$it=${initData[it]}" }
    ).toHexString() == initData["hash"]
}

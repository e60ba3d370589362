// Stand-in for the maker's RawChatId: a Telegram user or chat id.
package dev.inmo.tgbotapi.types

typealias RawChatId = Long

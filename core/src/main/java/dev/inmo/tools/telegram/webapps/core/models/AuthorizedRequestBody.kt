package dev.inmo.tools.telegram.webapps.core.models

import kotlinx.serialization.Serializable

/** A request's [data] and the web app's signed [initData]. */
@Serializable
data class AuthorizedRequestBody(val initData: String, val data: String)

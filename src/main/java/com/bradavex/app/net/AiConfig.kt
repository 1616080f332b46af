package com.bradavex.app.net

/** The account's own AI (LLM) config: baseUrl + model + apiKey. [source] is
 *  where the app read it from, "none" when nothing is set. */
data class AiConfig(
    val baseUrl: String,
    val model: String,
    val apiKey: String,
    val configured: Boolean,
    val source: String,
)

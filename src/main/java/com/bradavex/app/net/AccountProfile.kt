package com.bradavex.app.net

/** An account's identity. [ai] is this account's own LLM config. */
data class AccountProfile(
    val id: String,
    val username: String,
    val displayName: String,
    val ai: AiConfig = AiConfig("https://api.x.ai/v1", "grok-4.7", "", false, "none"),
)

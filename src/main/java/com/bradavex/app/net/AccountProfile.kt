package com.bradavex.app.net

import com.bradavex.app.data.SettingsStore

/** An account's identity. [ai] is this account's own LLM config. */
data class AccountProfile(
    val id: String,
    val username: String,
    val displayName: String,
    val ai: AiConfig = AiConfig(SettingsStore.DEFAULT_AI_URL, SettingsStore.DEFAULT_AI_MODEL, "", false, "none"),
)

package com.bradavex.app.data

data class TodoDraft(
    val content: String,
    val timeMillis: Long?,
    val timeText: String?,
    val location: String?,
    val importance: String,
    val necessity: String,
    val note: String?,
    val sourceText: String?,
    val imagePaths: List<String>
)

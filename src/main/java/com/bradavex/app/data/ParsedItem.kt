/*
 * Immutable record of one parsed task, with optional time, location and note.
 */
package com.bradavex.app.data

data class ParsedItem(
    val content: String,
    val timeMillis: Long?,
    val timeText: String?,
    val location: String?,
    val importance: String,
    val necessity: String,
    val note: String?
)

/*
 * Immutable record of one saved to-do item, with optional details and creation and completion
 * timestamps.
 */
package com.bradavex.app.data

/**
 * serverId, updatedAt and dirty default to null, 0 and false, so callers may omit them.
 */
data class Todo(
    val id: Long,
    val content: String,
    val timeMillis: Long?,
    val timeText: String?,
    val location: String?,
    val importance: String,
    val necessity: String,
    val note: String?,
    val sourceText: String?,
    val imagePaths: List<String>,
    val createdAt: Long,
    val completedAt: Long?,
    val serverId: String? = null,
    val updatedAt: Long = 0,
    val dirty: Boolean = false
)

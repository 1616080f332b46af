package com.bradavex.app.net

/** A task as the server returns it. [imageUrls] is the attachment list
 *  (empty when none). */
data class RemoteTodo(
    val id: String,
    val content: String,
    val timeMillis: Long?,
    val timeText: String?,
    val location: String?,
    val importance: String,
    val necessity: String,
    val note: String?,
    val sourceText: String?,
    val imageUrl: String?,
    val createdAt: Long,
    val completedAt: Long?,
    val updatedAt: Long = 0L,
    val imageUrls: List<String> = emptyList(),
)

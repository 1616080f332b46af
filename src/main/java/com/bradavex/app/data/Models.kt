package com.bradavex.app.data

// 取成可编辑的草稿。
fun Todo.asDraft() = TodoDraft(
    content = content,
    timeMillis = timeMillis,
    timeText = timeText,
    location = location,
    importance = importance,
    necessity = necessity,
    note = note,
    sourceText = sourceText,
    imagePaths = imagePaths
)

/*
 * Defines the stored codes for importance and necessity and maps each code to a display label and
 * a sort rank, where 0 sorts first.
 */
package com.bradavex.app.data

object Levels {
    const val HIGH = "high"
    const val MEDIUM = "medium"
    const val LOW = "low"

    const val MUST = "must"
    const val SHOULD = "should"
    const val OPTIONAL = "optional"

    // 内部等级码对应的显示文字和排序。
    fun importanceLabel(value: String) = when (value) {
        HIGH -> "高"
        LOW -> "低"
        else -> "中"
    }

    fun necessityLabel(value: String) = when (value) {
        MUST -> "必须"
        OPTIONAL -> "可选"
        else -> "应该"
    }

    /**
     * Any unknown code, including an empty string, counts as the middle level; for example
     * "urgent" ranks 1, like medium.
     */
    fun importanceRank(value: String) = when (value) {
        HIGH -> 0
        LOW -> 2
        else -> 1
    }

    fun necessityRank(value: String) = when (value) {
        MUST -> 0
        OPTIONAL -> 2
        else -> 1
    }
}

/*
 * Lists the fixed set of scenes, each with a label and colors, and looks one up by key.
 */
package com.pelvotra.app.data

val scenes = listOf(
    SceneMeta("study", "自习", 0xFF3E6FB0L, 0xFFEDF2FAL),
    SceneMeta("sport", "运动", 0xFF3E8E4AL, 0xFFEDF7EEL),
    SceneMeta("meal", "饭搭子", 0xFFD97706L, 0xFFFDF2E4L),
    SceneMeta("car", "拼车", 0xFF0F766EL, 0xFFE8F5F3L),
    SceneMeta("interest", "兴趣", 0xFF8B5E3CL, 0xFFF6EEE8L),
    SceneMeta("help", "互助", 0xFF6B7A8FL, 0xFFEFF2F6L),
    SceneMeta("errand", "跑腿", 0xFFC28B00L, 0xFFFBF4DFL),
    SceneMeta("friend", "找朋友", 0xFFB25C5CL, 0xFFF9EDEDL),
    SceneMeta("other", "其他", 0xFF7A6C5CL, 0xFFF3EFE9L)
)

/**
 * A null or unknown key falls back to the last entry, so sceneMeta("x") returns the "other" scene.
 */
fun sceneMeta(key: String?) = scenes.firstOrNull { it.key == key } ?: scenes.last()

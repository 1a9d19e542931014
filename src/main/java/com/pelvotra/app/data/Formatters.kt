/*
 * Turns timestamp strings into display text in the device's time zone, and maps time-type keys and
 * numeric status codes to fixed labels. Every time helper parses through parseInstant first, so
 * null or unparseable input gives an empty string instead of an exception.
 */
package com.pelvotra.app.data

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Any string that Instant.parse rejects becomes null here rather than throwing.
 */
fun parseInstant(value: String?): Instant? = value?.let { runCatching { Instant.parse(it) }.getOrNull() }

/** "刚刚" / "5 分钟前" / "2 小时前" / "3 天前" / "5月12日" */
fun relativeTime(value: String?): String {
    val time = parseInstant(value) ?: return ""
    // A future timestamp gives a negative delta, which lands in the first branch.
    val delta = Duration.between(time, Instant.now()).seconds
    return when {
        delta < 60 -> "刚刚"
        // Integer division truncates, so 7,500 seconds reads as 2 hours, not 2.08.
        delta < 3600 -> "${delta / 60} 分钟前"
        delta < 86_400 -> "${delta / 3600} 小时前"
        // 86_400 * 7 is 604,800 seconds; anything older shows month and day only, with no year.
        delta < 86_400 * 7 -> "${delta / 86_400} 天前"
        else -> dayFormatter.format(time)
    }
}

/** "20:14" */
fun clockTime(value: String?): String {
    val time = parseInstant(value) ?: return ""
    return clockFormatter.format(time)
}

/** "5月12日 20:14" */
fun dayAndTime(value: String?): String {
    val time = parseInstant(value) ?: return ""
    return dayClockFormatter.format(time)
}

fun whenLabel(type: String?): String = when (type) {
    "today" -> "今天"
    "now" -> "现在"
    "week" -> "本周"
    "long" -> "长期"
    else -> ""
}

/**
 * The fallback is used only for codes outside 0 to 6.
 */
fun cardStatusLabel(status: Int, fallback: String? = null): String = when (status) {
    0 -> "审核中"
    1 -> "进行中"
    2 -> "已隐藏"
    3 -> "已结束"
    4 -> "待复核"
    5 -> "已拒绝"
    6 -> "已删除"
    else -> fallback ?: "未知"
}

fun interestStatusLabel(status: Int): String = when (status) {
    0 -> "等待回应"
    1 -> "已同意"
    2 -> "已忽略"
    3 -> "已撤回"
    4 -> "已失效"
    else -> "未知"
}

/**
 * Each formatter captures the system zone once at initialization, so a later zone change is not
 * picked up.
 */
private val dayFormatter = DateTimeFormatter.ofPattern("M月d日").withZone(ZoneId.systemDefault())
private val clockFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
private val dayClockFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm").withZone(ZoneId.systemDefault())

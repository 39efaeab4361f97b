package me.quanebex.rikkahub.service

/**
 * 统一 StoryTime 字符串格式：
 * - trim 首尾空白
 * - 中文标点统一为 ASCII：全角横线→半角、全角斜杠→半角、全角冒号→半角
 * - 空白字符串保持空白
 */
fun normalizeStoryTimeText(value: String): String {
    // Trimming first lets whitespace-only input become empty, so callers can test isBlank.
    return value.trim()
        .replace('\uFF0D', '-')   // 全角连字符 → 半角
        .replace('\u2013', '-')   // en dash → 半角
        .replace('\u2014', '-')   // em dash → 半角
        .replace('\uFF0F', '/')   // 全角斜杠 → 半角
        .replace('\uFF1A', ':')   // 全角冒号 → 半角
}

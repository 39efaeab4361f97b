/*
 * Three event filters, each carrying its own display label string.
 */
package me.quanebex.rikkahub.ui.pages.extensions

private enum class EventTimeFilter(val label: String) {
    All("全部事件"),
    Timed("有故事时间"),
    Untimed("未标注时间"),
}

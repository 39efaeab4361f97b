/*
 * Carries out the message menu's remember action as a one-shot callable. invoke reads the
 * message's text and the conversation's current message path from ChatVM. For chapter_goal it then
 * starts a profile interview through ChatService. For every other type it inserts one candidate,
 * book-scoped preference row through the user preference repository.
 */
package me.quanebex.rikkahub.ui.pages.chat

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import me.quanebex.ai.ui.UIMessage
import me.quanebex.ai.ui.UIMessagePart
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity
import me.quanebex.rikkahub.utils.jsonInstant
import kotlin.uuid.Uuid

/**
 * ChatVM creates a fresh instance for each menu action and invokes it once; [type] chooses both
 * the branch and the label.
 */
internal class RememberMessageAsBookMemory(private val message: UIMessage, private val vm: ChatVM, val type: String) {
    /**
     * The blank check runs before the type is examined, so a chapter_goal request on a message
     * without text starts no interview either.
     */
    suspend operator fun invoke() {
            // Joins only the text parts, separated by blank lines, then trims and caps the result
            // at 800 characters.
            val text = message.parts
                .filterIsInstance<UIMessagePart.Text>()
                .joinToString("\n\n") { it.text }
                .trim()
                .take(800)
            // A message with no text, such as one holding only non-text parts, records nothing.
            if (text.isBlank()) return

            // Reads the snapshot at the moment of the action, so the stored path reflects whatever
            // branch is current then.
            val conversation = vm.conversation.value
            val currentPath = conversation.currentMessages.map { it.id.toString() }
            // The ids of currentMessages, in order, become a JSON string array such as
            // ["id1","id2"], stored as branchPath.
            val currentPathJson = jsonInstant.encodeToString(ListSerializer(String.serializer()), currentPath)
            // One timestamp serves as both createdAt and updatedAt, so a new row starts out
            // unchanged since creation.
            val now = System.currentTimeMillis()
            // "chapter_goal" writes no memory row. It starts a profile interview for this message
            // and returns.
            if (type == "chapter_goal") {
                // The interview is keyed by this conversation and the tapped message's id; no
                // preference row is written on this path.
                vm.chatService.startProfileInterview(vm.conversationId, message.id)
                return
            }
            // Any type other than these three gets the fallback label. The same label fills both
            // preferenceType and category.
            val label = when (type) {
                "important_setting" -> "重要设定"
                "likes" -> "喜欢"
                "dislikes" -> "不喜欢"
                else -> "偏好"
            }
            // Every call inserts a new row under a random id, scoped as "book" to this
            // conversation. Stored text is cut to 220 characters. positiveExamples and negativeExamples hold it only
            // when the type matches, and are "[]" otherwise.
            vm.userPreferenceMemoryRepository.upsertAll(
                listOf(
                    UserPreferenceMemoryEntity(
                        id = Uuid.random().toString(),
                        scopeType = "book",
                        conversationId = vm.conversationId.toString(),
                        branchPath = currentPathJson,
                        preferenceType = label,
                        category = label,
                        evidence = text.take(220),
                        preference = text.take(220),
                        summary = "用户在消息菜单中手动标记：$label，等待确认",
                        positiveExamples = if (type == "likes") jsonInstant.encodeToString(ListSerializer(String.serializer()), listOf(text.take(220))) else "[]",
                        negativeExamples = if (type == "dislikes") jsonInstant.encodeToString(ListSerializer(String.serializer()), listOf(text.take(220))) else "[]",
                        signals = jsonInstant.encodeToString(ListSerializer(String.serializer()), listOf("explicit_feedback")),
                        strength = 0.7f,
                        confidence = 0.8f,
                        status = "candidate",
                        applicability = "当前书本内相似剧情片段",
                        sourceMessageId = message.id.toString(),
                        isActive = true,
                        createdAt = now,
                        updatedAt = now,
                    )
                )
            )
        }
}

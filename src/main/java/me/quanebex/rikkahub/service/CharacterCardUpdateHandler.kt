/*
 * Asks the chat model for character cards as JSON and merges the reply into the conversation's
 * card list without saving anything. Both public methods build a prompt from the existing cards
 * and the visible branch, then call requestDraft. Its answer is null on timeout, a box holding
 * null on failure, or a box holding the decoded draft. mergeDraft only replaces fields that have
 * non-blank text. Each method returns the list to keep, which is the unchanged input on anything
 * but Updated, along with a CharacterCardUpdateResult.
 */
package me.quanebex.rikkahub.service

import android.util.Log
import kotlin.uuid.Uuid
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import me.quanebex.ai.core.MessageRole
import me.quanebex.ai.provider.Model
import me.quanebex.ai.provider.Provider
import me.quanebex.ai.provider.ProviderManager
import me.quanebex.ai.provider.ProviderSetting
import me.quanebex.ai.ui.MessageChunk
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.model.CharacterCard
import me.quanebex.rikkahub.data.model.CharacterCardRefreshScope
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.utils.jsonInstant

/**
 * Caps the model call and decoding in requestDraft at one minute; model and provider lookup run
 * before the timer starts.
 */
private const val CHARACTER_CARD_UPDATE_TIMEOUT_MS = 60_000L
/**
 * The transcript keeps its newest 12,000 characters, so a long chat loses its start rather than
 * its latest turns, and the cut may fall mid-line.
 */
private const val MODEL_SOURCE_TEXT_CHARS = 12_000

/**
 * Writes the conversation's character cards from its messages: every character at once, or the
 * chosen fields of one card. It returns the new card list and how the update ended; the caller
 * stores the cards and reports the result.
 */
class CharacterCardUpdateHandler(
    private val providerManager: ProviderManager,
    private val settingsStore: SettingsStore,
) {
    /** Adds the characters the model names and fills in the cards it recognises. */
    suspend fun scanAllCharacters(conversation: Conversation): Pair<List<CharacterCard>, CharacterCardUpdateResult> {
        val existing = conversation.characterCards
        // Existing names go into the prompt so the model reuses them and its drafts match cards;
        // with no cards, a placeholder word stands in.
        val prompt = """
        你是角色卡整理器。阅读对话，为其中每个有名有姓的角色写角色卡。已有角色卡的角色请沿用同一名字并更新内容。
        只输出一个 JSON 对象，不要解释：
        {"cards":[{"name":"","aliases":[],"fixedContent":"","relationshipContent":"","outfitContent":"","mentalContent":"","dynamicContent":""}]}
        fixedContent 为固定设定，relationshipContent 为长期关系，outfitContent 为衣着，mentalContent 为心理，dynamicContent 为最后出场状态。
        已有角色卡：${existing.joinToString("、") { it.name }.ifBlank { "无" }}
        """.trimIndent() + "\n\n对话：\n" + conversationSourceText(conversation.currentMessages)
        val output = requestDraft<CharacterCardScanOutput>(prompt) ?: return existing to CharacterCardUpdateResult.Timeout
        // No model, a failed call and an unparsable reply all end here as Failed, with the cards
        // unchanged.
        val scanOutput = output.value ?: return existing to CharacterCardUpdateResult.Failed
        val drafts = scanOutput.cards.filter { it.name.isNotBlank() }
        if (drafts.isEmpty()) return existing to CharacterCardUpdateResult.Skipped

        var updatedCards = 0
        var newCards = 0
        val cards = existing.toMutableList()
        drafts.forEach { draft ->
            val index = cards.indexOfFirst { card -> card.name == draft.name.trim() || draft.name.trim() in card.aliases }
            if (index >= 0) {
                // A full scan offers every field. An existing card keeps its aliases; only new
                // cards take the draft's aliases.
                val merged = cards[index].mergeDraft(draft, CharacterCardRefreshScope.entries.toSet())
                if (merged != cards[index]) updatedCards++
                cards[index] = merged
            } else {
                // A new card gets a random id, enabled true, scanDepth 4 and no keywords; only
                // non-blank trimmed aliases are kept.
                cards += CharacterCard(name = draft.name.trim(), aliases = draft.aliases.map { it.trim() }.filter { it.isNotBlank() })
                    .mergeDraft(draft, CharacterCardRefreshScope.entries.toSet())
                newCards++
            }
        }
        if (updatedCards == 0 && newCards == 0) return existing to CharacterCardUpdateResult.Skipped
        return cards to CharacterCardUpdateResult.Updated(updatedCards = updatedCards, newCards = newCards)
    }

    /** Rewrites only the fields of [scopes] on the card [cardId]. */
    suspend fun refreshCharacterCard(
        conversation: Conversation,
        cardId: Uuid,
        scopes: Set<CharacterCardRefreshScope>,
    ): Pair<List<CharacterCard>, CharacterCardUpdateResult> {
        val existing = conversation.characterCards
        val card = existing.firstOrNull { it.id == cardId }
        // An unknown id or an empty scope set returns before any model call.
        if (card == null || scopes.isEmpty()) return existing to CharacterCardUpdateResult.Skipped
        // The JSON template asks for every field, but only the listed scopes are merged, so other
        // fields in the reply are ignored.
        val prompt = """
        你是角色卡整理器。根据对话更新角色“${card.name}”的角色卡，只更新这些字段：${scopes.joinToString("、") { it.cardFieldName() }}。
        只输出一个 JSON 对象，不要解释：
        {"name":"${card.name}","fixedContent":"","relationshipContent":"","outfitContent":"","mentalContent":"","dynamicContent":""}
        当前角色卡：${jsonInstant.encodeToString(card)}
        """.trimIndent() + "\n\n对话：\n" + conversationSourceText(conversation.currentMessages)
        val output = requestDraft<CharacterCardDraft>(prompt) ?: return existing to CharacterCardUpdateResult.Timeout
        val draft = output.value ?: return existing to CharacterCardUpdateResult.Failed
        // E.g. scopes {OUTFIT} with a draft carrying new outfit and mental text change
        // outfitContent alone; the draft's name is never read.
        val refreshed = card.mergeDraft(draft, scopes)
        if (refreshed == card) return existing to CharacterCardUpdateResult.Skipped
        return existing.map { if (it.id == cardId) refreshed else it } to
            CharacterCardUpdateResult.Updated(updatedCards = 1, newCards = 0)
    }

    // Null when the call timed out; a box with a null value when it failed or gave no JSON.
    private suspend inline fun <reified T> requestDraft(prompt: String): DraftBox<T>? {
        // With no chat model resolved this returns a box holding null, so callers report Failed,
        // not Timeout.
        val (model, setting) = settingsStore.resolveChatModel() ?: return DraftBox(null)
        val provider = providerManager.getProviderByType(setting)
        return withTimeoutOrNull(CHARACTER_CARD_UPDATE_TIMEOUT_MS) {
            val text = requestCardDraftReply(provider, setting, prompt, model)?.rawTraceDelta()
            DraftBox(
                text?.let {
                    // The reply text goes through extractJsonObject before decoding into T; an
                    // exception from either step is logged as a warning and becomes a null value.
                    runCatching { jsonInstant.decodeFromString<T>(extractJsonObject(it)) }
                        .onFailure { error -> Log.w("CharacterCardUpdate", "card reply is not JSON", error) }
                        .getOrNull()
                }
            )
        }
    }

    private suspend fun requestCardDraftReply(
        provider: Provider<ProviderSetting>,
        providerSetting: ProviderSetting,
        prompt: String,
        model: Model,
    ): MessageChunk? {
        // Any failure of the call is logged and returned as null instead of thrown. The low
        // temperature keeps the reply close to deterministic, and maxTokens caps its length.
        return runCatching {
            provider.generateText(
                providerSetting = providerSetting,
                messages = listOf(UIMessage.user(prompt)),
                params = backgroundTextGenerationParams(model).copy(temperature = 0.1f, maxTokens = 1600),
            )
        }.onFailure {
            Log.e("CharacterCardUpdate", "reviewDraft AI call failed", it)
        }.getOrNull()
    }
}

/**
 * A bare nullable T could not tell the cases apart: requestDraft's own null means timeout, while a
 * boxed null means failure.
 */
private class DraftBox<T>(val value: T?)

@Serializable
private data class CharacterCardDraft(
    val name: String = "",
    val aliases: List<String> = emptyList(),
    val fixedContent: String = "",
    val relationshipContent: String = "",
    val outfitContent: String = "",
    val mentalContent: String = "",
    val dynamicContent: String = "",
)

@Serializable
private data class CharacterCardScanOutput(
    val cards: List<CharacterCardDraft> = emptyList(),
)

/** The messages as "[ROLE]: text" lines, system messages left out, cut to the last 12,000 characters. */
internal fun conversationSourceText(messages: List<UIMessage>): String {
    /**
     * E.g. two non-system messages of 8,000 characters each make about 16,000 characters of lines;
     * takeLast keeps the final 12,000, cutting off the first line's label and start.
     */
    return messages
        .filter { it.role != MessageRole.SYSTEM }
        .joinToString("\n") { "[${it.role.name}]: ${it.toText()}" }
        .takeLast(MODEL_SOURCE_TEXT_CHARS)
}

// A blank field in the reply keeps the card's text, so the model cannot wipe a field by omission.
private fun CharacterCard.mergeDraft(draft: CharacterCardDraft, scopes: Set<CharacterCardRefreshScope>): CharacterCard {
    var card = this
    scopes.forEach { scope ->
        card = when (scope) {
            // A draft of "  " keeps the old text; " tall " is stored as "tall".
            CharacterCardRefreshScope.FIXED -> card.copy(fixedContent = draft.fixedContent.trim().ifBlank { card.fixedContent })
            CharacterCardRefreshScope.RELATIONSHIP -> card.copy(relationshipContent = draft.relationshipContent.trim().ifBlank { card.relationshipContent })
            CharacterCardRefreshScope.OUTFIT -> card.copy(outfitContent = draft.outfitContent.trim().ifBlank { card.outfitContent })
            CharacterCardRefreshScope.MENTAL -> card.copy(mentalContent = draft.mentalContent.trim().ifBlank { card.mentalContent })
            CharacterCardRefreshScope.DYNAMIC -> card.copy(dynamicContent = draft.dynamicContent.trim().ifBlank { card.dynamicContent })
        }
    }
    return card
}

/**
 * These names must match CharacterCardDraft's JSON keys, since the refresh prompt tells the model
 * which keys to fill.
 */
private fun CharacterCardRefreshScope.cardFieldName(): String = when (this) {
    CharacterCardRefreshScope.FIXED -> "fixedContent"
    CharacterCardRefreshScope.RELATIONSHIP -> "relationshipContent"
    CharacterCardRefreshScope.OUTFIT -> "outfitContent"
    CharacterCardRefreshScope.MENTAL -> "mentalContent"
    CharacterCardRefreshScope.DYNAMIC -> "dynamicContent"
}

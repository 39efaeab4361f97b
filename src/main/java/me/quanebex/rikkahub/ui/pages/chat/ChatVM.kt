/*
 * Backs the chat page of one conversation. It parses the id once and exposes the conversation, the
 * current chapter intent, the last three dated timeline events and the web-search flag as state
 * flows. Message actions and update downloads are handed to one-shot callable objects that are
 * launched in viewModelScope. The three derived flows start eagerly, so they collect from
 * construction until the view model is cleared. Each one holds its initial value (null, an empty
 * list, or the current settings flag) until upstream first emits.
 */
package me.quanebex.rikkahub.ui.pages.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import me.quanebex.ai.ui.UIMessage
import me.quanebex.rikkahub.data.datastore.SettingsStore
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity
import me.quanebex.rikkahub.data.model.Conversation
import me.quanebex.rikkahub.data.repository.ChapterIntentRepository
import me.quanebex.rikkahub.data.repository.StoryEventRepository
import me.quanebex.rikkahub.data.repository.UserPreferenceMemoryRepository
import me.quanebex.rikkahub.service.ChatService
import me.quanebex.rikkahub.ui.components.ui.PendingDownload
import me.quanebex.rikkahub.utils.UpdateChecker
import me.quanebex.rikkahub.utils.UpdateDownload

/** The chat page of one conversation: its book's memory at a glance and the message actions. */
class ChatVM(
    id: String,
    internal val chatService: ChatService,
    internal val userPreferenceMemoryRepository: UserPreferenceMemoryRepository,
    internal val updateChecker: UpdateChecker,
    chapterIntentRepository: ChapterIntentRepository,
    storyEventRepository: StoryEventRepository,
    settingsStore: SettingsStore,
) : ViewModel() {
    /**
     * Uuid.parse throws on a malformed id, so construction fails rather than producing a view
     * model with no conversation.
     */
    internal val conversationId: Uuid = Uuid.parse(id)

    /**
     * RememberMessageAsBookMemory reads this flow's current value to find the active message path.
     */
    val conversation: StateFlow<Conversation> = chatService.getConversationFlow(conversationId)

    val currentChapterIntent: StateFlow<ChapterIntentEntity?> =
        CurrentChapterIntentFlow(chapterIntentRepository.listByConversationIdFlow(conversationId.toString()))
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    internal val recentTimelineEvents: StateFlow<List<ChatTimelineEventItem>> =
        RecentTimelineEventsFlow(storyEventRepository.listByConversationIdStoryTimeFlow(conversationId.toString()))
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The initial value is read synchronously from the settings snapshot, so the flag is correct
     * before the first upstream emission.
     */
    val enableWebSearch: StateFlow<Boolean> =
        WebSearchEnabledFlow(settingsStore.settingsFlow)
            .stateIn(viewModelScope, SharingStarted.Eagerly, settingsStore.settingsFlow.value.enableWebSearch)

    /** The message menu's "remember" action: [type] is likes, dislikes, important_setting or chapter_goal. */
    fun rememberMessageAsBookMemory(message: UIMessage, type: String) {
        // Every call launches its own coroutine and nothing removes duplicates, so repeated taps
        // on a text message insert one new memory row each.
        viewModelScope.launch { RememberMessageAsBookMemory(message, this@ChatVM, type)() }
    }

    fun startPendingDownload(
        context: Context,
        item: UpdateDownload,
        downloadProgress: MutableState<Float?>,
        downloadedFilePath: MutableState<String>,
        downloadError: MutableState<String>,
    ) {
        // Runs in viewModelScope, so the work is cancelled when the view model is cleared.
        viewModelScope.launch {
            PendingDownload(this@ChatVM, context, item, downloadProgress, downloadedFilePath, downloadError)()
        }
    }
}

/*
 * Forwards chapter-intent reads and writes to ChapterIntentDAO, keyed by conversation id and, for
 * the current item, also by branch path. Only upsertCurrent does more than delegate: it pairs the
 * write with a call that flags the branch's other items as not current.
 */
package me.quanebex.rikkahub.data.repository

import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.dao.ChapterIntentDAO
import me.quanebex.rikkahub.data.db.entity.ChapterIntentEntity

class ChapterIntentRepository(private val chapterIntentDAO: ChapterIntentDAO) {
    fun listAllFlow(): Flow<List<ChapterIntentEntity>> = chapterIntentDAO.listAllFlow()

    suspend fun listByConversationId(conversationId: String): List<ChapterIntentEntity> =
        chapterIntentDAO.listByConversationId(conversationId)

    suspend fun getCurrent(conversationId: String, branchPath: String): ChapterIntentEntity? =
        chapterIntentDAO.getCurrent(conversationId, branchPath)

    fun listByConversationIdFlow(conversationId: String): Flow<List<ChapterIntentEntity>> =
        chapterIntentDAO.listByConversationIdFlow(conversationId)

    /**
     * The write comes first, then the marking call gets the item's conversation, branch path and
     * id. The two steps are separate DAO calls made in that order.
     */
    suspend fun upsertCurrent(item: ChapterIntentEntity) {
        chapterIntentDAO.upsert(item)
        chapterIntentDAO.markOtherBranchItemsNotCurrent(
            item.conversationId,
            item.branchPath,
            item.id,
        )
    }

    /**
     * Only clears the current flag for this id and never chooses another item to take its place.
     */
    suspend fun markNotCurrent(id: String) {
        chapterIntentDAO.markNotCurrent(id)
    }

    suspend fun deleteByConversationId(conversationId: String) {
        chapterIntentDAO.deleteByConversationId(conversationId)
    }
}

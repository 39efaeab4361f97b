/*
 * Thin wrapper that forwards each chapter query and write straight to BookChapterDAO, adding no
 * logic, caching or checks of its own. The Flow methods hand back the DAO's stream for observers,
 * while the suspend methods return one-off results. getActive and getById return null when nothing
 * matches.
 */
package me.quanebex.rikkahub.data.repository

import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.dao.BookChapterDAO
import me.quanebex.rikkahub.data.db.entity.BookChapterEntity

class BookChapterRepository(private val bookChapterDAO: BookChapterDAO) {
    fun listAllFlow(): Flow<List<BookChapterEntity>> = bookChapterDAO.listAllFlow()

    fun listByConversationIdFlow(conversationId: String): Flow<List<BookChapterEntity>> =
        bookChapterDAO.listByConversationIdFlow(conversationId)

    suspend fun listByConversationId(conversationId: String): List<BookChapterEntity> =
        bookChapterDAO.listByConversationId(conversationId)

    suspend fun getActive(conversationId: String): BookChapterEntity? =
        bookChapterDAO.getActive(conversationId)

    suspend fun getById(id: String): BookChapterEntity? = bookChapterDAO.getById(id)

    suspend fun upsert(item: BookChapterEntity) {
        bookChapterDAO.upsert(item)
    }

    /**
     * Passes both timestamps through unchanged; the caller supplies completedAt and updatedAt
     * separately, so they may differ.
     */
    suspend fun completeActiveChapters(conversationId: String, completedAt: Long, updatedAt: Long) {
        bookChapterDAO.completeActiveChapters(
            conversationId = conversationId,
            completedAt = completedAt,
            updatedAt = updatedAt,
        )
    }

    /**
     * Takes updatedAt from the caller instead of reading a clock here, so the caller controls the
     * stamp.
     */
    suspend fun updateGoal(id: String, goal: String, updatedAt: Long) {
        bookChapterDAO.updateGoal(id = id, goal = goal, updatedAt = updatedAt)
    }
}

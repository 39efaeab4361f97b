/*
 * Forwards profile interview session storage to ProfileInterviewSessionDAO with no added logic. It
 * offers a Flow per conversation for observers, a one-shot list, a lookup by id that returns null
 * when absent, and an upsert.
 */
package me.quanebex.rikkahub.data.repository

import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.dao.ProfileInterviewSessionDAO
import me.quanebex.rikkahub.data.db.entity.ProfileInterviewSessionEntity

class ProfileInterviewSessionRepository(
    private val profileInterviewSessionDAO: ProfileInterviewSessionDAO,
) {
    fun listByConversationIdFlow(conversationId: String): Flow<List<ProfileInterviewSessionEntity>> =
        profileInterviewSessionDAO.listByConversationIdFlow(conversationId)

    suspend fun listByConversationId(conversationId: String): List<ProfileInterviewSessionEntity> =
        profileInterviewSessionDAO.listByConversationId(conversationId)

    suspend fun getById(id: String): ProfileInterviewSessionEntity? =
        profileInterviewSessionDAO.getById(id)

    /**
     * This is the only write path, so both creating and updating a session go through upsert.
     */
    suspend fun upsert(item: ProfileInterviewSessionEntity) {
        profileInterviewSessionDAO.upsert(item)
    }
}

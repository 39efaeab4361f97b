/*
 * Passes reads and writes of user preference memories through to UserPreferenceMemoryDAO. Reads
 * come as flows or suspend lists, split by whether a memory is active, visible or a candidate.
 * Writes act on one id, on a batch or on a whole conversation. Only listByIds guards against empty
 * input.
 */
package me.quanebex.rikkahub.data.repository

import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.dao.UserPreferenceMemoryDAO
import me.quanebex.rikkahub.data.db.entity.UserPreferenceMemoryEntity

class UserPreferenceMemoryRepository(
    private val userPreferenceMemoryDAO: UserPreferenceMemoryDAO,
) {
    fun listActiveAllFlow(): Flow<List<UserPreferenceMemoryEntity>> = userPreferenceMemoryDAO.listActiveAllFlow()

    fun listVisibleAllFlow(): Flow<List<UserPreferenceMemoryEntity>> = userPreferenceMemoryDAO.listVisibleAllFlow()

    suspend fun listActiveByConversationId(conversationId: String): List<UserPreferenceMemoryEntity> =
        userPreferenceMemoryDAO.listActiveByConversationId(conversationId)

    fun listActiveByConversationIdFlow(conversationId: String): Flow<List<UserPreferenceMemoryEntity>> =
        userPreferenceMemoryDAO.listActiveByConversationIdFlow(conversationId)

    fun listAllByConversationIdFlow(conversationId: String): Flow<List<UserPreferenceMemoryEntity>> =
        userPreferenceMemoryDAO.listAllByConversationIdFlow(conversationId)

    suspend fun listCandidatesByConversationId(conversationId: String): List<UserPreferenceMemoryEntity> =
        userPreferenceMemoryDAO.listCandidatesByConversationId(conversationId)

    /**
     * An empty id list returns an empty result without querying.
     */
    suspend fun listByIds(ids: List<String>): List<UserPreferenceMemoryEntity> {
        if (ids.isEmpty()) return emptyList()
        return userPreferenceMemoryDAO.listByIds(ids)
    }

    suspend fun upsertAll(items: List<UserPreferenceMemoryEntity>) {
        userPreferenceMemoryDAO.upsertAll(items)
    }

    /**
     * Works on a single id and stamps the current time. The batch status updates in the sibling
     * repositories take lists of ids instead.
     */
    suspend fun updateStatus(id: String, status: String) {
        userPreferenceMemoryDAO.updateStatus(id, status, System.currentTimeMillis())
    }

    /**
     * Unlike updateStatus, no timestamp is passed to the DAO here.
     */
    suspend fun deactivate(id: String) {
        userPreferenceMemoryDAO.deactivate(id)
    }

    /**
     * Removes every preference memory tied to the conversation, whether or not it is active.
     */
    suspend fun deleteByConversationId(conversationId: String) {
        userPreferenceMemoryDAO.deleteByConversationId(conversationId)
    }
}

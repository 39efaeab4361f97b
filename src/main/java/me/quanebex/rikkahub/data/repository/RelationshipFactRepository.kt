/*
 * Gives callers access to stored relationship facts, either as flows that emit lists or as
 * one-shot suspend lists, and delegates every operation to RelationshipFactDAO. Reads pass
 * straight through. The batch writes return early on empty input, so the DAO is not called with an
 * empty id or item list. applyMergePlan stamps stale rows with a timestamp the caller supplies,
 * while the status updates take the current wall-clock time themselves.
 */
package me.quanebex.rikkahub.data.repository

import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.dao.RelationshipFactDAO
import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity

class RelationshipFactRepository(
    private val relationshipFactDAO: RelationshipFactDAO,
) {
    fun listAllFlow(): Flow<List<RelationshipFactEntity>> {
        return relationshipFactDAO.listAllFlow()
    }

    fun listCurrentAllFlow(): Flow<List<RelationshipFactEntity>> {
        return relationshipFactDAO.listCurrentAllFlow()
    }

    /**
     * The literal "pending" is passed as the status filter, so this flow emits only facts in that
     * status, unlike the no-argument listAllFlow call above.
     */
    fun listPendingAllFlow(): Flow<List<RelationshipFactEntity>> {
        return relationshipFactDAO.listAllFlow("pending")
    }

    suspend fun listByConversationId(conversationId: String): List<RelationshipFactEntity> {
        return relationshipFactDAO.listByConversationId(conversationId)
    }

    suspend fun listCurrentByConversationId(conversationId: String): List<RelationshipFactEntity> {
        return relationshipFactDAO.listCurrentByConversationId(conversationId)
    }

    suspend fun listByIds(ids: List<String>): List<RelationshipFactEntity> {
        // An empty id list returns an empty result straight away and skips the DAO query.
        if (ids.isEmpty()) return emptyList()
        return relationshipFactDAO.listByIds(ids)
    }

    fun listByConversationIdFlow(conversationId: String): Flow<List<RelationshipFactEntity>> {
        return relationshipFactDAO.listByConversationIdFlow(conversationId)
    }

    suspend fun upsertAll(items: List<RelationshipFactEntity>) {
        if (items.isEmpty()) return
        relationshipFactDAO.upsertAll(items)
    }

    /**
     * Each half runs only when its list is non-empty, so a plan with no stale ids only upserts.
     * Stale ids are marked first, so if an upsert reuses a stale id, the upserted row is written
     * last and its values remain.
     */
    suspend fun applyMergePlan(
        staleIds: List<String>,
        upserts: List<RelationshipFactEntity>,
        timestamp: Long,
    ) {
        if (staleIds.isNotEmpty()) {
            relationshipFactDAO.markNotCurrentByIds(staleIds, timestamp)
        }
        if (upserts.isNotEmpty()) {
            relationshipFactDAO.upsertAll(upserts)
        }
    }

    suspend fun deleteByConversationId(conversationId: String) {
        relationshipFactDAO.deleteByConversationId(conversationId)
    }

    /**
     * One System.currentTimeMillis() value is read per call, so every row in the batch gets the
     * same update time.
     */
    suspend fun updateStatus(ids: List<String>, status: String) {
        if (ids.isEmpty()) return
        relationshipFactDAO.updateStatusByIds(ids, status, System.currentTimeMillis())
    }

    /**
     * Matches rows by the message they were drawn from rather than by their own ids; for example,
     * two source message ids update every fact tied to either message.
     */
    suspend fun updateStatusBySourceMessageIds(sourceMessageIds: List<String>, status: String) {
        if (sourceMessageIds.isEmpty()) return
        relationshipFactDAO.updateStatusBySourceMessageIds(sourceMessageIds, status, System.currentTimeMillis())
    }
}

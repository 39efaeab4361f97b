/*
 * Reads and writes per-conversation scene states through SceneStateDAO, either as flows of lists
 * or as single suspend calls. Besides plain upserts, it can replace the state for one conversation
 * branch. The status and id-based writes skip empty lists, and status changes are stamped with the
 * time of the call.
 */
package me.quanebex.rikkahub.data.repository

import kotlinx.coroutines.flow.Flow
import me.quanebex.rikkahub.data.db.dao.SceneStateDAO
import me.quanebex.rikkahub.data.db.entity.SceneStateEntity

class SceneStateRepository(
    private val sceneStateDAO: SceneStateDAO,
) {
    fun listAllFlow(): Flow<List<SceneStateEntity>> {
        return sceneStateDAO.listAllFlow()
    }

    fun listPendingAllFlow(): Flow<List<SceneStateEntity>> {
        // "pending" is passed as the status filter, so only scene states in that status are
        // emitted.
        return sceneStateDAO.listAllFlow("pending")
    }

    suspend fun listByConversationId(conversationId: String): List<SceneStateEntity> {
        return sceneStateDAO.listByConversationId(conversationId)
    }

    suspend fun getById(id: String): SceneStateEntity? {
        return sceneStateDAO.getById(id)
    }

    fun listByConversationIdFlow(conversationId: String): Flow<List<SceneStateEntity>> {
        return sceneStateDAO.listByConversationIdFlow(conversationId)
    }

    suspend fun upsert(sceneState: SceneStateEntity) {
        sceneStateDAO.upsert(sceneState)
    }

    /**
     * The conversation id and branch path come from the new state itself, so any row for that same
     * branch is removed even if its id differs. The delete must run before the upsert; in the
     * other order it would also match and remove the row just written.
     */
    suspend fun replaceBranchState(sceneState: SceneStateEntity) {
        sceneStateDAO.deleteByConversationIdAndBranchPath(
            conversationId = sceneState.conversationId,
            branchPath = sceneState.branchPath,
        )
        sceneStateDAO.upsert(sceneState)
    }

    suspend fun deleteByIds(ids: List<String>) {
        // An empty list returns before reaching the DAO.
        if (ids.isEmpty()) return
        sceneStateDAO.deleteByIds(ids)
    }

    suspend fun updateStatus(ids: List<String>, status: String) {
        if (ids.isEmpty()) return
        // The current time is read once, so all listed rows share one update timestamp.
        sceneStateDAO.updateStatusByIds(ids, status, System.currentTimeMillis())
    }

    suspend fun updateStatusBySourceMessageIds(sourceMessageIds: List<String>, status: String) {
        if (sourceMessageIds.isEmpty()) return
        sceneStateDAO.updateStatusBySourceMessageIds(sourceMessageIds, status, System.currentTimeMillis())
    }

    suspend fun deleteByConversationId(conversationId: String) {
        sceneStateDAO.deleteByConversationId(conversationId)
    }
}

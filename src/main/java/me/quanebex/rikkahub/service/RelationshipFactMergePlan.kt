package me.quanebex.rikkahub.service

import me.quanebex.rikkahub.data.db.entity.RelationshipFactEntity

/**
 * What planRelationshipFactMerge decided: the facts to mark not current, and the facts to write.
 */
data class RelationshipFactMergePlan(
    val staleIds: List<String>,
    val upserts: List<RelationshipFactEntity>,
)

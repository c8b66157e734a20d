package com.priravik.priravik.feature.trip.review

import app.model.KeyValue

/**
 * What the review panel shows: the reasons to tick, the keys already ticked, the comment typed so
 * far and whether a comment row is offered.
 */
data class ReviewDataset(
    val items: List<KeyValue>?,
    val keys: HashSet<String>?,
    val comment: String?,
    val hasComment: Boolean
)

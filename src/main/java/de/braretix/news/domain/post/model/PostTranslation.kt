/*
 * Pairs each original part of a post with its translation into one target language; the poll parts
 * are nullable.
 */
package de.braretix.news.domain.post.model

import de.braretix.news.id.PostId

data class PostTranslation(
    val postId: PostId,
    val targetLanguage: TranslationLanguage,
    val text: String,
    val translatedText: String,
    val title: String,
    val translatedTitle: String,
    val pollQuestion: String?,
    val translatedPollQuestion: String?,
    val pollAnswers: List<String>?,
    val translatedPollAnswers: List<String>?,
)

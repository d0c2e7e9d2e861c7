package de.braretix.news.domain.post.model

/**
 * A language that posts are translated into, with its DeepL target language code.
 */
enum class TranslationLanguage(val code: String) {
    DE("de"),
    /**
     * DeepL wants a regional variant for English targets.
     */
    EN("en-US"),
    FR("fr"),
}

/*
 * Builds a new DeepL client for each call from the caller's key and the configured server URL, so
 * different tenants' keys never share a client.
 */
package de.braretix.news.connector.translation

import com.deepl.api.DeepLClient
import com.deepl.api.DeepLClientOptions
import com.deepl.api.TextTranslationOptions

import de.braretix.news.domain.post.model.TranslationLanguage

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

/**
 * Translates through DeepL with the tenant's key.
 */
@Component
class TranslationConnector(@Value("\${just.news.deepl.url}") private val serverUrl: String) {
    /**
     * No source language is passed, so DeepL detects it. One request carries all the texts, and
     * the results keep their order.
     */
    fun translateTexts(texts: List<String>, targetLanguage: TranslationLanguage, authKey: String): List<String> =
        client(authKey).translateText(texts, null, targetLanguage.code).map { it.text }

    fun translateHtml(html: String, targetLanguage: TranslationLanguage, authKey: String): String =
        client(authKey).translateText(html, null, targetLanguage.code, TextTranslationOptions().setTagHandling("html")).text

    private fun client(authKey: String) = DeepLClient(authKey, DeepLClientOptions().also { it.setServerUrl(serverUrl) })
}

/*
 * Names the two sort directions, ascending and descending.
 */
package de.braretix.news.util

enum class Sort { ASC, DESC }

/*
 * Holds one vocabulary entry with its word, meaning, example and creation timestamp.
 */
package com.zalrivio.app

data class VocabularyItem(
    val id: String,
    val word: String,
    val meaning: String,
    val example: String,
    val createdAt: Long
)

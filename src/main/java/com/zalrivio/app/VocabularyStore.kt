/*
 * Keeps the word list as one JSON array string in private SharedPreferences, next to a manual
 * offset, a shuffle seed, a rotation interval and a theme name. Every change reads the whole list
 * through all, transforms it and writes it back through save, so each edit rewrites the full
 * array. The order the widget sees comes from a seeded hash of each id, and current picks one item
 * from that order using the clock, the rotation interval and the stored offset. Imports accept the
 * same JSON array or tab- or comma-separated rows.
 */
package com.zalrivio.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object VocabularyStore {
    private const val itemsKey = "vocabulary_items_v1"
    private const val offsetKey = "manual_offset"
    private const val seedKey = "shuffle_seed"
    private const val rotationKey = "rotation_minutes"
    private const val themeKey = "theme"

    /**
     * Returned and stored when no list has been saved yet; also returned, but not stored, when the
     * saved string fails to decode.
     */
    private val starter = listOf(
        VocabularyItem("welcome", "serendipity", "finding something valuable or delightful by chance", "Meeting my best teacher was pure serendipity.", 0),
        VocabularyItem("starter-articulate", "articulate", "able to express ideas clearly", "She gave an articulate answer.", 1),
        VocabularyItem("starter-resilient", "resilient", "able to recover quickly from difficulty", "The resilient team adapted to the change.", 2)
    )

    fun settings(context: Context): SharedPreferences =
        context.getSharedPreferences("zalrivio_private", Context.MODE_PRIVATE)

    fun all(context: Context): List<VocabularyItem> {
        val raw = settings(context).getString(itemsKey, null) ?: return starter.also { save(context, it) }
        return runCatching { decode(JSONArray(raw)) }.getOrDefault(starter)
    }

    fun save(context: Context, items: List<VocabularyItem>) {
        val array = JSONArray()
        items.forEach {
            array.put(JSONObject().put("id", it.id).put("word", it.word).put("meaning", it.meaning).put("example", it.example).put("createdAt", it.createdAt))
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // all sees the new list.
        settings(context).edit().putString(itemsKey, array.toString()).apply()
    }

    fun add(context: Context, word: String, meaning: String, example: String) {
        // The word is trimmed and cut to 80 characters, the meaning and example to 300; the new
        // item gets a random UUID and the current time and goes at the end.
        save(context, all(context) + VocabularyItem(UUID.randomUUID().toString(), clean(word, 80), clean(meaning, 300), clean(example, 300), System.currentTimeMillis()))
    }

    fun update(context: Context, target: VocabularyItem, word: String, meaning: String, example: String) {
        // Matching is by id only; if no item has the target's id, the list is saved unchanged.
        save(context, all(context).map { if (it.id == target.id) it.copy(word = clean(word, 80), meaning = clean(meaning, 300), example = clean(example, 300)) else it })
    }

    fun delete(context: Context, target: VocabularyItem) {
        save(context, all(context).filterNot { it.id == target.id })
    }

    fun mergeImported(context: Context, incoming: List<VocabularyItem>): Int {
        val current = all(context)
        val existing = current.mapTo(mutableSetOf()) { key(it) }
        // Duplicates are judged on lowercase word plus meaning, so run/To move and Run/to move
        // collide; adding to the same set also drops repeats within incoming itself. The return
        // value counts only the appended items.
        val new = incoming.filter { it.word.isNotBlank() && it.meaning.isNotBlank() && existing.add(key(it)) }
        save(context, current + new)
        return new.size
    }

    fun parseImport(raw: String): List<VocabularyItem> {
        // A non-empty JSON array in the stored format wins; an empty array or any parse failure
        // falls through to row parsing.
        runCatching { decode(JSONArray(raw)) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        return delimitedRows(raw).mapNotNull { row ->
            val fields = if (row.contains('\t')) row.split('\t') else csvFields(row)
            // Skips rows with fewer than two fields and the header row whose first field is word,
            // as written by exportCsv.
            if (fields.size < 2 || fields[0].trim().equals("word", ignoreCase = true)) return@mapNotNull null
            val word = clean(fields[0], 80)
            val meaning = clean(fields[1], 300)
            if (word.isBlank() || meaning.isBlank()) null else VocabularyItem(UUID.randomUUID().toString(), word, meaning, clean(fields.getOrElse(2) { "" }, 300), System.currentTimeMillis())
        }
    }

    /**
     * The order depends only on ids and the seed, so it stays fixed until shuffle changes the
     * seed; a newly added item lands wherever its hash falls, not at the end.
     */
    fun ordered(context: Context): List<VocabularyItem> = all(context).sortedBy { stableHash(it.id, seed(context)) }

    fun current(context: Context, now: Long = System.currentTimeMillis()): VocabularyItem? {
        val items = ordered(context)
        if (items.isEmpty()) return null
        // VocabularyRules.index gets the list size, the time, the interval and the saved offset
        // that shift moves.
        return items[VocabularyRules.index(items.size, now, rotationMinutes(context), settings(context).getLong(offsetKey, 0))]
    }

    fun shift(context: Context, delta: Int) {
        val store = settings(context)
        val size = all(context).size
        // floorMod keeps the offset between 0 and size - 1 even for negative steps: offset 0,
        // delta -1, size 3 gives 2. An empty list resets the offset to 0.
        val next = if (size == 0) 0L else Math.floorMod(store.getLong(offsetKey, 0) + delta, size.toLong())
        store.edit().putLong(offsetKey, next).apply()
    }

    /**
     * The stored value, 60 when unset, goes through VocabularyRules.rotationMinutes both when
     * written and when read.
     */
    fun rotationMinutes(context: Context): Int = VocabularyRules.rotationMinutes(settings(context).getInt(rotationKey, 60))
    fun setRotationMinutes(context: Context, value: Int) = settings(context).edit().putInt(rotationKey, VocabularyRules.rotationMinutes(value)).apply()

    /**
     * Any name is stored as given; the widget treats names other than Night and Mint as the cream
     * style.
     */
    fun theme(context: Context): String = settings(context).getString(themeKey, "Cream") ?: "Cream"
    fun setTheme(context: Context, value: String) = settings(context).edit().putString(themeKey, value).apply()

    /**
     * A new seed reorders ordered and so changes which item current returns, while the offset
     * stays as it was.
     */
    fun shuffle(context: Context) = settings(context).edit().putLong(seedKey, System.nanoTime()).apply()

    fun exportCsv(context: Context): String = buildString {
        appendLine("word,meaning,example")
        // Every field is wrapped in double quotes with inner quotes doubled, so a"b is written as
        // "a""b", which csvFields reads back as a"b.
        all(context).forEach { item -> appendLine(listOf(item.word, item.meaning, item.example).joinToString(",") { "\"${it.replace("\"", "\"\"")}\"" }) }
    }

    /**
     * 42 is used until shuffle first stores a seed.
     */
    internal fun seed(context: Context): Long = settings(context).getLong(seedKey, 42)
    private fun key(item: VocabularyItem): String = item.word.lowercase() + "|" + item.meaning.lowercase()
    private fun clean(value: String, limit: Int): String = value.trim().take(limit)
    private fun decode(array: JSONArray): List<VocabularyItem> = List(array.length()) { index ->
        val item = array.getJSONObject(index)
        // A missing or blank id gets a fresh UUID and a missing createdAt becomes now; a missing
        // word or meaning makes getString throw, which fails the whole decode. Items whose cleaned
        // word or meaning is blank are dropped afterwards.
        VocabularyItem(item.optString("id").ifBlank { UUID.randomUUID().toString() }, clean(item.getString("word"), 80), clean(item.getString("meaning"), 300), clean(item.optString("example"), 300), item.optLong("createdAt", System.currentTimeMillis()))
    }.filter { it.word.isNotBlank() && it.meaning.isNotBlank() }

    // FNV-1a over the UTF-8 bytes, with the offset basis mixed with the shuffle seed
    internal fun stableHash(value: String, seed: Long): Long = value.encodeToByteArray().fold(seed xor -0x340d631b7bdddcdbL) { total, byte ->
        (total xor byte.toLong()) * 0x100000001b3L
    }

    // Splits on line breaks that are not inside a quoted field, skipping empty rows
    private fun delimitedRows(text: String): List<String> {
        val rows = mutableListOf<String>()
        val row = StringBuilder()
        var quoted = false
        text.forEachIndexed { index, char ->
            if (char == '"') quoted = !quoted
            // Every quote flips the state, so a doubled quote inside a quoted field flips twice
            // and leaves it quoted; line breaks inside quotes stay in the row.
            if ((char == '\n' || char == '\r') && !quoted) {
                // A CRLF pair leaves an empty row between its two characters, and this check drops
                // it.
                if (row.isNotEmpty()) rows += row.toString()
                row.clear()
            } else row.append(char)
        }
        if (row.isNotEmpty()) rows += row.toString()
        return rows
    }

    private fun csvFields(line: String): List<String> {
        val result = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var index = 0
        while (index < line.length) {
            val char = line[index]
            when {
                // Inside quotes, a doubled quote becomes one literal quote, and the extra index
                // step skips its second character.
                char == '"' && quoted && index + 1 < line.length && line[index + 1] == '"' -> { field.append('"'); index++ }
                char == '"' -> quoted = !quoted
                // Only unquoted commas end a field; quote characters themselves are never copied
                // into the field.
                char == ',' && !quoted -> { result += field.toString(); field.clear() }
                else -> field.append(char)
            }
            index++
        }
        // The last field is added after the loop, so a trailing comma gives an empty final field.
        result += field.toString()
        return result
    }
}

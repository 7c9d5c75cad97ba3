/*
 * Robolectric unit tests of the rules behind the widget and the store: the time-based index,
 * ordering and shifting through the items, parsing pasted CSV, tab-separated and JSON text,
 * merging imports without case-blind repeats, and a CSV export that imports back unchanged. The
 * rows helper reduces parsed items to word, meaning and example triples so the parser's output can
 * be compared as plain lists.
 */
package com.zalrivio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun rows(raw: String) = VocabularyStore.parseImport(raw).map { listOf(it.word, it.meaning, it.example) }

    @Test
    fun indexFollowsTheClockAndFallsBackToAnHour() {
        // 7,200,000 ms is 120 minutes, so a 60-minute period gives 2 steps plus offset 1, which is
        // 3 of 5. An offset of -1 at time 0 wraps to 4. A 45-minute period is treated as an hour
        // and again gives 3. A 120-minute period gives 1 step, so 1. With zero items the call
        // throws.
        assertEquals(3, VocabularyRules.index(5, 7_200_000, 60, 1))
        assertEquals(4, VocabularyRules.index(5, 0, 60, -1))
        assertEquals(3, VocabularyRules.index(5, 7_200_000, 45, 1))
        assertEquals(1, VocabularyRules.index(5, 7_200_000, 120, 0))
        assertThrows(IllegalArgumentException::class.java) { VocabularyRules.index(0, 0, 60, 0) }
    }

    @Test
    fun orderKeepsOthersInPlaceAndShiftWraps() {
        val before = VocabularyStore.ordered(app)
        VocabularyStore.add(app, "brisk", "quick", "")
        // Adding an item leaves the relative order of the existing items unchanged.
        assertEquals(before, VocabularyStore.ordered(app).filter { it.word != "brisk" })
        val order = VocabularyStore.ordered(app)
        val shown = order.indexOf(VocabularyStore.current(app))
        VocabularyStore.shift(app, -1)
        // With four items, a shift of -1 wraps backwards to (shown + 3) % 4. A further shift of 5
        // makes the net shift 4, which is 0 modulo 4, so the current item is back at shown.
        assertEquals(order[(shown + 3) % 4], VocabularyStore.current(app))
        VocabularyStore.shift(app, 5)
        assertEquals(order[shown], VocabularyStore.current(app))
    }

    @Test
    fun parsesCsvTabsAndJson() {
        // Covers CRLF line endings, a header that is skipped, doubled quotes inside a quoted
        // field, a quoted newline, and a missing example read as "". The one-field "lonely" line
        // yields no item.
        assertEquals(listOf(listOf("say", "greet", "say \"hi\", then go"), listOf("multi", "line\nmeaning", "")),
            rows("word,meaning,example\r\nsay,greet,\"say \"\"hi\"\", then go\"\r\nmulti,\"line\nmeaning\"\r\nlonely\r\n"))
        assertEquals(listOf(listOf("calm", "peaceful", "Stay calm.")), rows("calm\tpeaceful\tStay calm."))
        // A missing example becomes "", and the entry whose word is blank is dropped.
        assertEquals(listOf(listOf("calm", "peaceful", "")), rows("[{\"word\":\"calm\",\"meaning\":\"peaceful\"},{\"word\":\" \",\"meaning\":\"x\"}]"))
        // Text that is not valid JSON is read as CSV, and the space before "peaceful" is trimmed.
        assertEquals(listOf(listOf("[calm", "peaceful", "")), rows("[calm, peaceful"))
    }

    @Test
    fun mergeSkipsRepeatsIgnoringCase() {
        val added = VocabularyStore.mergeImported(app, VocabularyStore.parseImport("Resilient,able to recover quickly from difficulty\nbrisk,quick\nBRISK,Quick\ncalm,peaceful"))
        // "Resilient" repeats a starter item, and "BRISK" repeats "brisk" from the same import, so
        // only 2 items are added, appended in input order.
        assertEquals(2, added)
        assertEquals(listOf("serendipity", "articulate", "resilient", "brisk", "calm"), VocabularyStore.all(app).map { it.word })
    }

    @Test
    fun exportedCsvImportsBackTheSameItems() {
        // A comma and quotes in the first item check that the export quotes and escapes fields so
        // that they parse back the same.
        VocabularyStore.update(app, VocabularyStore.all(app)[0], "say", "greet, warmly", "She said \"hi\".")
        val exported = VocabularyStore.exportCsv(app)
        assertEquals(VocabularyStore.all(app).map { listOf(it.word, it.meaning, it.example) }, rows(exported))
    }
}

/*
 * Robolectric tests that drive MainActivity through its views as a user would, then check what the
 * list, the store, the started intents, WorkManager and a placed widget show. The find helper
 * searches the whole view tree for a TextView by text or hint. The tap helper clicks and then
 * drains the main looper, so asserts see the click's full effect. WorkManager is switched to a
 * synchronous test instance before each launch, because picking a rotation interval or placing a
 * widget schedules work.
 */
package com.zalrivio.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: View

    @Before
    fun launch() {
        // This must run before the activity is built, so that any scheduling during setup or
        // clicks goes to the synchronous test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // setup() takes the activity through create, start and resume; the decor view is the root,
        // so searches cover every view on the screen.
        screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
    }

    /**
     * Flattens the tree depth-first with each parent before its children, so find's first match is
     * the earliest in screen order.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())
    /**
     * Buttons and EditTexts are TextViews, so this matches button labels and field hints alike.
     * The first match in tree order wins, and the search throws if nothing matches, which is why
     * row buttons are searched inside their row.
     */
    private fun find(label: String, inside: View = screen) = inside.all().filterIsInstance<TextView>().first { "${it.text}" == label || "${it.hint}" == label }
    private fun type(hint: String, text: String) = find(hint).setText(text)
    private fun tap(label: String, inside: View = screen) {
        find(label, inside).performClick()
        // Idling runs any main-looper work the click posted, for example a widget broadcast,
        // before the test reads state.
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Finds an item's "word: meaning" label and returns its parent row, so the Edit and Delete
     * buttons found inside it belong to that item.
     */
    private fun row(word: String) = screen.all().first { it is TextView && "${it.text}".startsWith("$word: ") }.parent as View
    /**
     * Keeps only texts containing ": " and takes the part before it; "brisk: quick and active"
     * gives "brisk". The status line "Added 1" has no ": ", so it is left out.
     */
    private fun listed() = screen.all().filterIsInstance<TextView>().map { "${it.text}" }.filter { ": " in it }.map { it.substringBefore(": ") }
    /**
     * Places one instance through the shadow manager and returns its widget id.
     */
    private fun placeWidget() = shadowOf(AppWidgetManager.getInstance(app)).createWidget(VocabularyWidgetProvider::class.java, R.layout.widget_vocabulary)

    @Test
    fun listsTheStarterItems() = assertEquals(listOf("serendipity", "articulate", "resilient"), listed())

    @Test
    fun addsAnItem() {
        type("Word", "brisk")
        type("Meaning", "quick and active")
        type("Example", "A brisk walk.")
        tap("Add")
        // New items are appended after the three starter items.
        assertEquals(listOf("serendipity", "articulate", "resilient", "brisk"), listed())
        assertEquals("A brisk walk.", VocabularyStore.all(app).last().example)
        // The form is cleared after a successful add.
        assertEquals("", "${find("Word").text}")
    }

    @Test
    fun addingWithoutAMeaningLeavesTheList() {
        type("Word", "brisk")
        tap("Add")
        // A word with no meaning does not reach the list.
        assertEquals(listOf("serendipity", "articulate", "resilient"), listed())
    }

    @Test
    fun editsAnItem() {
        // After Edit, the save button reads "Save", which is the label the tap below looks for.
        tap("Edit", row("articulate"))
        assertEquals("able to express ideas clearly", "${find("Meaning").text}")
        type("Word", "eloquent")
        tap("Save")
        assertEquals(listOf("serendipity", "eloquent", "resilient"), listed())
        // The renamed item keeps its starter id, so an update changes fields in place rather than
        // replacing the item.
        assertEquals("starter-articulate", VocabularyStore.all(app)[1].id)
    }

    @Test
    fun deletesAnItem() {
        tap("Delete", row("articulate"))
        assertEquals(listOf("serendipity", "resilient"), listed())
        assertEquals(2, VocabularyStore.all(app).size)
    }

    @Test
    fun importsPastedTextAndSaysHowManyWereAdded() {
        // The header row is skipped, and "Resilient" repeats a starter word apart from case, so
        // only "brisk" is added.
        type("Paste CSV, tab-separated text or a JSON array", "word,meaning,example\nbrisk,quick,\nResilient,able to recover quickly from difficulty,")
        tap("Import")
        // find itself throws unless a view reads exactly "Added 1", so the lookup is the real
        // check.
        assertEquals("Added 1", "${find("Added 1").text}")
        assertEquals(listOf("serendipity", "articulate", "resilient", "brisk"), listed())
    }

    @Test
    fun exportsCsvThroughAShareIntent() {
        tap("Export CSV")
        // The chooser carries the original send intent in EXTRA_INTENT, so that inner intent is
        // unwrapped and checked.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/csv", send.type)
        // The header is unquoted and each field that follows is wrapped in double quotes.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("word,meaning,example\n\"serendipity\",\"finding something"))
    }

    @Test
    fun shufflesTheWidgetOrder() {
        tap("Shuffle widget order")
        // The test only checks that shuffling stores a seed other than 42.
        assertNotEquals(42L, VocabularyStore.seed(app))
    }

    @Test
    fun choosesTheRotationInterval() {
        // A widget is placed first so that reconcile has an instance to schedule rotation for, as
        // WidgetTest also relies on.
        placeWidget()
        tap("30")
        assertTrue((find("30") as RadioButton).isChecked)
        assertEquals(30, VocabularyStore.rotationMinutes(app))
        // single() fails unless exactly one work entry exists under the unique name, so a
        // reschedule must replace the old entry, not add to it.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zalrivio-widget-rotation").get().single()
        // 30 minutes is 1,800,000 ms.
        assertEquals(30 * 60_000L, work.periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun choosesTheWidgetThemeAndRedrawsTheWidget() {
        assertTrue((find("Cream") as RadioButton).isChecked)
        val widget = placeWidget()
        tap("Night")
        assertEquals("Night", VocabularyStore.theme(app))
        // The options share one RadioGroup, so checking Night unchecks Cream.
        assertFalse((find("Cream") as RadioButton).isChecked)
        val word = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById<TextView>(R.id.widget_word)!!
        // The placed widget is redrawn on the theme pick, and under Night its word text turns
        // white.
        assertEquals(Color.WHITE, word.currentTextColor)
    }
}

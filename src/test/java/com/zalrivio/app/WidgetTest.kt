/*
 * Robolectric tests of the home-screen widget, driven through the shadow AppWidgetManager. They
 * cover the texts and theme colours it draws, hiding a blank example, the placeholder for an empty
 * store, and Next and Previous moving every placed instance together. They also cover a tap
 * opening the app, rotation work being scheduled on placement and cancelled on disable, and the
 * periodic work redrawing the widget. WorkManager is replaced by a synchronous test instance
 * before each test, so scheduled work can be inspected and triggered directly.
 */
package com.zalrivio.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use looks up the shadow manager afresh.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Also a getter: each read queries WorkManager again, blocking on the result, so it sees the
     * latest state; single() fails unless exactly one entry exists.
     */
    private val rotation get() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zalrivio-widget-rotation").get().single()

    @Before
    fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    private fun place() = widgets.createWidget(VocabularyWidgetProvider::class.java, R.layout.widget_vocabulary)
    /**
     * The !! fails the test at once if the widget lacks that child.
     */
    private fun view(id: Int, child: Int): TextView = widgets.getViewFor(id).findViewById(child)!!
    private fun word(id: Int) = view(id, R.id.widget_word).text.toString()
    private fun click(id: Int, child: Int) {
        view(id, child).performClick()
        // Idling lets the click's broadcast reach the provider and redraw before the test reads
        // any view.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsCurrentItemInThemeColours() {
        VocabularyStore.save(app, listOf(VocabularyItem("a", "brisk", "quick and active", "A brisk walk.", 0)))
        val id = place()
        // The example is shown wrapped in typographic quotes.
        assertEquals(listOf("English Reminder", "brisk", "quick and active", "“A brisk walk.”"),
            listOf(R.id.widget_brand, R.id.widget_word, R.id.widget_meaning, R.id.widget_example).map { view(id, it).text.toString() })
        assertEquals(app.getColor(R.color.vocab_ink), view(id, R.id.widget_word).currentTextColor)

        VocabularyStore.save(app, listOf(VocabularyItem("b", "calm", "peaceful", " ", 0)))
        VocabularyStore.setTheme(app, "Night")
        VocabularyWidgetProvider.refreshAll(app)
        // An example of only a space counts as blank, so its view is hidden.
        assertEquals(View.GONE, view(id, R.id.widget_example).visibility)
        assertEquals(Color.WHITE, view(id, R.id.widget_word).currentTextColor)
        val background = widgets.getViewFor(id).findViewById<View>(R.id.widget_root)!!.background as GradientDrawable
        // The Night theme also swaps the root's GradientDrawable fill colour.
        assertEquals(app.getColor(R.color.vocab_night), background.color!!.defaultColor)

        VocabularyStore.save(app, emptyList())
        VocabularyWidgetProvider.refreshAll(app)
        // With no items stored, the word slot shows a prompt instead.
        assertEquals("Add your first word", word(id))
    }

    @Test
    fun nextAndPreviousMoveEveryWidget() {
        val first = place()
        val second = place()
        val order = VocabularyStore.ordered(app).map { it.word }
        val shown = order.indexOf(word(first))
        click(first, R.id.widget_next)
        // One widget's Next moves both, since the position is kept in the store, not per widget;
        // the modulus is 3 because of the three starter items.
        assertEquals(order[(shown + 1) % 3], word(first))
        assertEquals(order[(shown + 1) % 3], word(second))
        click(second, R.id.widget_previous)
        click(second, R.id.widget_previous)
        // Two Previous taps from shown + 1 land on shown - 1, which is (shown + 2) % 3.
        assertEquals(order[(shown + 2) % 3], word(first))
    }

    @Test
    fun tappingTheWordOpensTheApp() {
        click(place(), R.id.widget_word)
        // Tapping the word launches MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun placingSchedulesRotationAndRemovingTheLastCancelsIt() {
        // Set before placing, so the first schedule uses 120 minutes, which is 7,200,000 ms.
        VocabularyStore.setRotationMinutes(app, 120)
        place()
        assertEquals(120 * 60_000L, rotation.periodicityInfo!!.repeatIntervalMillis)
        // The disabled action is sent straight to the provider; per the test's name, it stands for
        // removing the last instance.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, VocabularyWidgetProvider::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WorkInfo.State.CANCELLED, rotation.state)
    }

    @Test
    fun metPeriodRedrawsTheWidgets() {
        val id = place()
        // The shift changes the store without redrawing, so the widget still shows the old word.
        VocabularyStore.shift(app, 1)
        val due = VocabularyStore.current(app)!!.word
        assertNotEquals(due, word(id))
        // Marking the period delay met runs the periodic work at once on the synchronous executor,
        // and afterwards the widget shows the store's current item.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(rotation.id)
        assertEquals(due, word(id))
    }
}

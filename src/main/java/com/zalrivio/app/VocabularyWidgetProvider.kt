/*
 * Draws the home-screen widget from the store's current item and handles its previous and next
 * buttons. Enabling or updating the widget asks VocabularyRotationScheduler to reconcile, and
 * removing the last instance cancels it. Button taps come back here as broadcasts carrying one of
 * two private actions; onReceive shifts the shared offset by one step and redraws every instance
 * through refreshAll, since all instances show the same item.
 */
package com.zalrivio.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

class VocabularyWidgetProvider : AppWidgetProvider() {
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        VocabularyRotationScheduler.reconcile(context)
    }

    override fun onDisabled(context: Context) {
        VocabularyRotationScheduler.cancel(context)
        super.onDisabled(context)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        VocabularyRotationScheduler.reconcile(context)
        ids.forEach { update(context, manager, it) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // The custom actions are handled without calling super; every other intent goes to the
            // base class, which dispatches the usual widget callbacks.
            actionPrevious -> { VocabularyStore.shift(context, -1); refreshAll(context) }
            actionNext -> { VocabularyStore.shift(context, 1); refreshAll(context) }
            else -> super.onReceive(context, intent)
        }
    }

    companion object {
        private const val actionPrevious = "com.zalrivio.app.WIDGET_PREVIOUS"
        private const val actionNext = "com.zalrivio.app.WIDGET_NEXT"

        /**
         * Public, so other code can redraw every placed instance after the list or settings
         * change.
         */
        fun refreshAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            manager.getAppWidgetIds(ComponentName(context, VocabularyWidgetProvider::class.java)).forEach { update(context, manager, it) }
        }

        private fun update(context: Context, manager: AppWidgetManager, id: Int) {
            // Null only when the list is empty, and then the placeholder prompt text is shown.
            val item = VocabularyStore.current(context)
            val views = RemoteViews(context.packageName, R.layout.widget_vocabulary)
            // Night switches the text to light colors; Mint and Cream share the dark text colors.
            val night = VocabularyStore.theme(context) == "Night"
            views.setInt(R.id.widget_root, "setBackgroundResource", when (VocabularyStore.theme(context)) {
                "Night" -> R.drawable.widget_background_night
                "Mint" -> R.drawable.widget_background_mint
                else -> R.drawable.widget_background_cream
            })
            val primary = if (night) 0xFFFFFFFF.toInt() else 0xFF111729.toInt()
            val secondary = if (night) 0xFFC7CCDA.toInt() else 0xFF5A6070.toInt()
            views.setTextColor(R.id.widget_word, primary)
            views.setTextColor(R.id.widget_meaning, secondary)
            views.setTextColor(R.id.widget_example, secondary)
            views.setTextColor(R.id.widget_brand, secondary)
            views.setTextViewText(R.id.widget_word, item?.word ?: "Add your first word")
            views.setTextViewText(R.id.widget_meaning, item?.meaning ?: "Open English Reminder to create your private learning list.")
            // The example is shown in curly quotes, and its view is hidden entirely when blank so
            // no empty line takes space.
            views.setTextViewText(R.id.widget_example, item?.example?.takeIf { it.isNotBlank() }?.let { "“$it”" } ?: "")
            views.setViewVisibility(R.id.widget_example, if (item?.example.isNullOrBlank()) android.view.View.GONE else android.view.View.VISIBLE)

            // Request code 0 with FLAG_UPDATE_CURRENT means every instance shares one
            // PendingIntent for opening the app.
            val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.widget_word, open)
            views.setOnClickPendingIntent(R.id.widget_meaning, open)
            // Request codes id * 2 and id * 2 + 1 give each button of each instance its own code:
            // widget 5 uses 10 and 11, widget 6 uses 12 and 13.
            views.setOnClickPendingIntent(R.id.widget_previous, action(context, id * 2, actionPrevious))
            views.setOnClickPendingIntent(R.id.widget_next, action(context, id * 2 + 1, actionNext))
            manager.updateAppWidget(id, views)
        }

        /**
         * The explicit component delivers the broadcast to this provider's onReceive, where the
         * action string picks the step direction.
         */
        private fun action(context: Context, request: Int, value: String): PendingIntent = PendingIntent.getBroadcast(
            context, request, Intent(context, VocabularyWidgetProvider::class.java).setAction(value), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}

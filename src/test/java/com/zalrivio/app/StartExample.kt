/*
 * Starts the app under Robolectric with native graphics on a 360 by 900 dp screen, places one
 * home-screen widget, prints the widget's four text fields and saves PNGs of the screen and the
 * widget under target. It asserts nothing: the printed text and the images are its output.
 */
package com.zalrivio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric, its host here, doing only the host's part:
 * mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // A phone creates the manifest's providers at process start; this starts WorkManager.
        app.contentResolver.acquireContentProviderClient("com.zalrivio.app.androidx-startup")?.close()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = shadowOf(android.appwidget.AppWidgetManager.getInstance(app))
        // createWidget returns the new id, and getViewFor turns it into the widget's rendered view
        // tree.
        val widget = home.getViewFor(home.createWidget(VocabularyWidgetProvider::class.java, R.layout.widget_vocabulary))
        for (view in listOf(R.id.widget_brand, R.id.widget_word, R.id.widget_meaning, R.id.widget_example)) {
            // A missing view prints "null" instead of failing.
            println(widget.findViewById<TextView>(view)?.text)
        }
        // The screen is drawn at the size setup() already laid it out with.
        save(screen.window.decorView, "target/screen.png")
        // save sizes its bitmap from the view's width and height, and createBitmap rejects zero
        // sizes, so the widget is first measured and laid out to 900 by 420 px.
        widget.measure(MeasureSpec.makeMeasureSpec(900, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(420, MeasureSpec.EXACTLY))
        widget.layout(0, 0, 900, 420)
        save(widget, "target/widget.png")
    }

    private fun save(view: View, path: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect; use closes the stream, and
        // the relative path resolves against the working directory.
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved $path")
    }
}

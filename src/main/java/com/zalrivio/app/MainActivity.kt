/*
 * Builds the app's one screen entirely in code: a form for word, meaning and example, a list of
 * saved items with Edit and Delete per row, a paste box for imports, CSV export through a share
 * chooser, a shuffle button, and radio groups for the widget's rotation interval and theme. Every
 * action that alters stored data goes through changed, which runs the change, then redraws all
 * placed widgets and rebuilds the list. The editing field links the row buttons to saveItem. An
 * Edit tap loads an item into the form, and the next save updates that item instead of adding one.
 */
package com.zalrivio.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

/**
 * The app's own screen, built in code: R.java holds no layout for it.
 */
class MainActivity : Activity() {
    private lateinit var word: EditText
    private lateinit var meaning: EditText
    private lateinit var example: EditText
    private lateinit var save: Button
    private lateinit var list: LinearLayout
    private lateinit var pasted: EditText
    private lateinit var status: TextView
    /**
     * Null while the form adds new items; holds the item whose Edit was tapped until the next
     * save, and while it is set the save button reads "Save".
     */
    private var editing: VocabularyItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setPadding takes pixels, not dp, so the margins shrink on denser screens.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 16) }
        word = field(root, "Word")
        meaning = field(root, "Meaning")
        example = field(root, "Example")
        save = button(root, "Add") { saveItem() }
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)
        pasted = field(root, "Paste CSV, tab-separated text or a JSON array")
        button(root, "Import") {
            // The status view is lateinit and is only assigned further down, which works because
            // this lambda reads it only on a tap, after onCreate has finished. The paste box is
            // cleared only after the merge returns, and the status shows the count that
            // mergeImported returns.
            changed { status.text = "Added ${VocabularyStore.mergeImported(this, VocabularyStore.parseImport(pasted.text.toString()))}"; pasted.setText("") }
        }
        status = TextView(this).also { root.addView(it) }
        button(root, "Export CSV") {
            // The CSV is built at tap time, so it reflects the store as it is then; the chooser
            // wraps the send intent so the user picks the receiving app.
            val send = Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_TEXT, VocabularyStore.exportCsv(this))
            startActivity(Intent.createChooser(send, "Export CSV"))
        }
        button(root, "Shuffle widget order") { changed { VocabularyStore.shuffle(this) } }
        // Reconcile runs after the new interval is stored, so the scheduler reads the new value;
        // both run inside changed, so the widgets redraw too.
        choices(root, "Rotation (minutes)", VocabularyRules.supportedRotationMinutes, VocabularyStore.rotationMinutes(this)) {
            VocabularyStore.setRotationMinutes(this, it)
            VocabularyRotationScheduler.reconcile(this)
        }
        // The theme is stored as the option's own label, so the stored string must match one of
        // these three exactly for any button to start checked.
        choices(root, "Widget theme", listOf("Cream", "Mint", "Night"), VocabularyStore.theme(this)) { VocabularyStore.setTheme(this, it) }
        // The ScrollView lets the long form scroll on short screens.
        setContentView(ScrollView(this).apply { addView(root) })
        // Fills the list once at start; after that, only changed rebuilds it.
        showList()
    }

    private fun saveItem() = changed {
        // Read before editing is cleared below, so an update still goes to the item the Edit
        // button chose.
        val target = editing
        val fields = listOf(word, meaning, example)
        // The destructuring relies on the list holding exactly three fields in the order word,
        // meaning, example.
        val (newWord, newMeaning, newExample) = fields.map { it.text.toString() }
        if (target == null) VocabularyStore.add(this, newWord, newMeaning, newExample)
        else VocabularyStore.update(this, target, newWord, newMeaning, newExample)
        // The form is reset in both branches, whether or not the store kept the item.
        editing = null
        save.text = "Add"
        fields.forEach { it.setText("") }
    }

    private fun showList() {
        // Cleared first, so that each rebuild does not add a second copy of every row.
        list.removeAllViews()
        VocabularyStore.all(this).forEach { item ->
            val row = LinearLayout(this).also { it.isBaselineAligned = false; list.addView(it) }
            // Width 0 with weight 1 lets the label take whatever the two buttons leave; -2 is
            // WRAP_CONTENT for the height.
            row.addView(TextView(this).apply { text = "${item.word}: ${item.meaning}" }, LinearLayout.LayoutParams(0, -2, 1f))
            // Edit bypasses changed because it stores nothing; it only loads the item into the
            // form and relabels the save button.
            button(row, "Edit") {
                editing = item
                word.setText(item.word)
                meaning.setText(item.meaning)
                example.setText(item.example)
                save.text = "Save"
            }
            // Each Delete lambda captures its own row's item, so it removes that item even after
            // the list has been rebuilt.
            button(row, "Delete") { changed { VocabularyStore.delete(this, item) } }
        }
    }

    /**
     * Every change redraws the placed widgets and the list.
     */
    private fun changed(change: () -> Unit) {
        // The change runs first so that the widget refresh and the list rebuild both read the new
        // state.
        change()
        VocabularyWidgetProvider.refreshAll(this)
        showList()
    }

    /**
     * Each option is labelled with its value's toString, and a tap runs pick inside changed. The
     * current option is found with ==, so an Int value of 30 checks the "30" button, and a value
     * that is not in the list checks none.
     */
    private fun <T> choices(root: LinearLayout, title: String, values: List<T>, current: T, pick: (T) -> Unit) {
        root.addView(TextView(this).apply { text = title })
        val group = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        values.forEach { value ->
            val option = RadioButton(this).apply { text = "$value"; setOnClickListener { changed { pick(value) } } }
            group.addView(option)
            // Checked once in the group, so that the group unchecks it when another is picked.
            option.isChecked = value == current
        }
        // The horizontal scroller keeps a long row of options on one line instead of squeezing
        // them.
        root.addView(HorizontalScrollView(this).apply { addView(group) })
    }

    /**
     * The hint also serves as the label the tests use to find each field.
     */
    private fun field(parent: LinearLayout, hint: String) = EditText(this).also { it.hint = hint; parent.addView(it) }

    /**
     * Returns the button after adding it to parent; most callers ignore the result.
     */
    private fun button(parent: LinearLayout, label: String, click: () -> Unit) =
        Button(this).also { it.text = label; it.setOnClickListener { click() }; parent.addView(it) }
}

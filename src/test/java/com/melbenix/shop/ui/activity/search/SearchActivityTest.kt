/*
 * Drives the search screen under Robolectric, using the TestShop fixture. SearchActivity.start
 * only records an intent, and the test builds the activity from that intent. It then types a
 * keyword and fires the keyboard search action, which records a SearchResultActivity intent; that
 * intent is built in turn so the results can be checked. The search activity built first stays
 * alive and is used afterwards to clear the history. SpHelper is read directly after the search
 * and after clearing to check the stored history.
 */
package com.melbenix.shop.ui.activity.search

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.melbenix.shop.R
import com.melbenix.shop.TestShop
import com.melbenix.shop.utils.SpHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Search: hot words, a search opens its results and is kept in the history, which can be cleared. */
@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    /**
     * A getter, so each use reads the application of the current test run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestShop.use()

    @Test
    fun searchShowsResultsAndKeepsTheHistory() {
        SearchActivity.start(TestShop.host())
        // setup().visible() takes the activity through create, start and resume and attaches it to
        // a window, so its views can be found and clicked.
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        // The hot words load after the screen opens, so the test waits until the adapter has rows
        // before checking that the group is visible.
        TestShop.idleUntil("the hot words") { search.findViewById<RecyclerView>(R.id.rv_hot).adapter!!.itemCount > 0 }
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.group_hot).visibility)

        search.findViewById<EditText>(R.id.et_topbar_search).run {
            setText("奶粉")
            // Sending IME_ACTION_SEARCH to the field reaches the editor listener the same way the
            // keyboard's search key does.
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(SearchResultActivity::class.java.name, next.component?.className)
        assertEquals(listOf("奶粉"), SpHelper.getSearchHistory())

        val results = Robolectric.buildActivity(SearchResultActivity::class.java, next).setup().visible().get()
        val rv = results.findViewById<RecyclerView>(R.id.rv)
        TestShop.idleUntil("the results") { rv.adapter!!.itemCount > 1 }
        val names = TestShop.visibleTexts(rv)
        // A keyword match is required and a 口红 row is forbidden, so a list that ignored the
        // keyword fails; the names are the failure message.
        assertTrue(names.toString(), names.any { it.contains("奶粉") } && names.none { it.contains("口红") })

        // Clearing hides the history group and empties the stored list at once, with no waiting.
        search.findViewById<View>(R.id.iv_clean_history).performClick()
        assertEquals(View.GONE, search.findViewById<View>(R.id.group_history).visibility)
        assertTrue(SpHelper.getSearchHistory().isEmpty())
    }
}

/*
 * Tests the recent-books screen that the player's open menu entry leads to, with a fresh harness
 * for each test, since JUnit makes a new instance per test. openRecent builds that screen from the
 * very intent the player started, so it gets whatever extras the player put in, and it lays out
 * the screen's list so rows exist; rows binds the laid-out children. Results from the screen are
 * handed back to the player with receiveResult, standing for the screen finishing.
 */
package com.brivovex.txtreader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.brivovex.txtreader.databinding.ItemRecentBookBinding
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecentBooksTest {
    /**
     * Files made here are deleted after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val h = PlayerHarness()

    /** menu_open → the recent books screen, laid out; returns it with the intent that started it. */
    private fun openRecent(): Pair<Activity, Intent> {
        h.b.btnMore.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val started = shadowOf(h.player).nextStartedActivityForResult.intent
        val recent = Robolectric.buildActivity(RecentBooksActivity::class.java, started).setup().get()
        // Without a measure and layout the RecyclerView creates no children; these bounds give it
        // room for the rows of these short lists.
        recent.findViewById<RecyclerView>(R.id.rv_books).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        return recent to started
    }

    private fun rows(recent: Activity): List<ItemRecentBookBinding> {
        val list = recent.findViewById<RecyclerView>(R.id.rv_books)
        // Only the children laid out so far are returned; each row's root is a LinearLayout.
        return (0 until list.childCount).map { ItemRecentBookBinding.bind(list.getChildAt(it) as LinearLayout) }
    }

    @Test fun listsBooksNewestFirstAndReopensAtTheSavedPlace() {
        val first = tmp.newFile("甲书.txt").apply { writeText(PlayerHarness.THREE_CHAPTERS) }
        h.open(first)
        // Moves the first book to chapter index 1 and then to sentence 1 of it, 该回家了？, so there is
        // a saved place to return to.
        h.b.btnNext.performClick()
        h.service.seekToSentence(1)
        // The second book is opened later, so it should be listed above the first.
        h.open(tmp.newFile("乙书.txt").apply { writeText("第一章 一\n一。\n第二章 二\n二。\n") })

        val (recent, started) = openRecent()
        val rows = rows(recent)
        // Row 0 is the open-file entry; titles are the file names without .txt.
        assertEquals(listOf("打开文件…", "乙书", "甲书"), rows.map { it.tvBookTitle.text.toString() })
        // Progress is the 1-based chapter over the chapter count: the second book is at chapter 1
        // of 2, and the first, at index 1, shows 2 of 3.
        assertEquals(listOf("第 1 / 2 章", "第 2 / 3 章"), rows.drop(1).map { it.tvBookProgress.text.toString() })
        assertEquals(Uri.fromFile(first).toString(), rows[2].tvBookUri.text)

        rows[2].root.performClick()
        // The row click set the screen's result; passing it to the player stands for the screen
        // closing.
        shadowOf(h.player).receiveResult(started, shadowOf(recent).resultCode, shadowOf(recent).resultIntent)
        h.awaitLoaded()
        assertEquals("甲书", h.b.bookTitle.text)
        assertEquals(1, h.service.currentChapterIndex)
        assertEquals("该回家了？", h.b.currentParagraph.text)
    }

    @Test fun openFileRowHandsThePickedFileBack() {
        val (recent, _) = openRecent()
        rows(recent)[0].root.performClick()
        // Clicking the open-file row starts a document picker for plain text.
        val picker = shadowOf(recent).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals("text/plain", picker.type)
        val file = Uri.fromFile(tmp.newFile("丙.txt"))
        shadowOf(recent).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
        // The picked Uri comes back unchanged as this screen's result; the empty file is not read
        // here.
        assertEquals(file, shadowOf(recent).resultIntent.data)
    }

    @Test fun savedFileThatCanNoLongerBeReadLoadsNothing() {
        val gone = tmp.newFile("丢失.txt").apply { writeText(PlayerHarness.THREE_CHAPTERS) }
        h.open(gone)
        // Another book is loaded straight into the service, so the test can check that a failed
        // open leaves it in place.
        h.service.loadBook(BookParser.parse("别的", "一句。"))
        gone.delete()
        val (recent, started) = openRecent()
        // Row 1 is the newest listed book, the file just deleted.
        rows(recent)[1].root.performClick()
        shadowOf(h.player).receiveResult(started, shadowOf(recent).resultCode, shadowOf(recent).resultIntent)
        h.awaitLoaded()
        assertEquals("无法读取这本书", ShadowToast.getTextOfLatestToast())
        // The service still holds the book it had before the failed open.
        assertEquals("别的", h.service.book?.title)
    }
}

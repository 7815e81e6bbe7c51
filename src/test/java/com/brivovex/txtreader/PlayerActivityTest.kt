/*
 * Robolectric tests that drive PlayerActivity through its buttons and dialogs. They cover opening
 * books, playback with the shadow TextToSpeech, chapter navigation and seeking, the chapter list
 * round trip, the sleep timer, theme cycling and engine settings. Each test gets a fresh
 * PlayerHarness in setUp. Its files come from a TemporaryFolder that JUnit deletes after the test.
 */
package com.brivovex.txtreader

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.drawable.ColorDrawable
import android.speech.tts.TextToSpeech
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var h: PlayerHarness

    @Before fun setUp() {
        h = PlayerHarness()
    }

    /**
     * The file name without .txt becomes the book title, for example 三章.
     */
    private fun book(text: String = PlayerHarness.THREE_CHAPTERS, name: String = "三章.txt") =
        tmp.newFile(name).apply { writeText(text) }

    @Test fun opensBookFromThePickerAndShowsWhereItIs() {
        assertEquals(h.app.getString(R.string.no_book), h.b.bookTitle.text)
        h.open(book())
        assertEquals("三章", h.b.bookTitle.text)
        assertEquals("第 1 / 3 章", h.b.bookProgress.text)
        assertEquals("第一章 出门", h.b.chapterTitle.text)
        assertEquals("天气很好。", h.b.currentParagraph.text)
        // A max of 2 means three sentences. 18 / 0.0025 = 7200 ms, which formatTime truncates to
        // 00:07.
        assertEquals(2, h.b.progressBar.max)
        // 18 chars at the default 0.0025 chars/ms
        assertEquals("00:07", h.b.timeTotal.text)
    }

    @Test fun gb18030FileIsDecoded() {
        // The same text as GB18030 bytes fails strict UTF-8 decoding and so exercises the
        // fallback.
        val file = tmp.newFile("旧.txt").apply { writeBytes(PlayerHarness.THREE_CHAPTERS.toByteArray(charset("GB18030"))) }
        h.open(file)
        assertEquals("天气很好。", h.b.currentParagraph.text)
    }

    @Test fun fileWithoutTextLoadsNothing() {
        // Only blank lines parse to zero chapters, so openBook refuses the file and the service
        // holds no book.
        h.open(book(text = "\n  \n", name = "空.txt"))
        assertEquals(null, h.service.book)
        assertEquals(h.app.getString(R.string.no_book), h.b.bookTitle.text)
    }

    @Test fun playFollowsTheSpeechThenPauses() {
        h.open(book())
        h.initTts()
        h.b.btnPlay.performClick()
        // The button flips to pause immediately, before any sentence is spoken.
        assertEquals(h.app.getString(R.string.cd_pause), h.b.btnPlay.contentDescription)
        h.idle()
        assertEquals(listOf("天气很好。", "我们去公园吧！", "他点了点头。"), shadowOf(h.tts()).spokenTextList)
        assertEquals("他点了点头。", h.b.currentParagraph.text)
        assertEquals(2, h.b.progressBar.progress)
        // 5 + 7 = 12 characters precede the third sentence; 12 / 0.0025 = 4800 ms, shown as 00:04.
        assertEquals("00:04", h.b.timeCurrent.text)
        h.b.btnPlay.performClick()
        assertFalse(h.service.isPlaying)
        assertEquals(h.app.getString(R.string.cd_play), h.b.btnPlay.contentDescription)
    }

    @Test fun chapterButtonsSkipsAndSeek() {
        h.open(book(PlayerHarness.LONG_FIRST))
        h.b.btnNext.performClick()
        assertEquals("第二章 回家", h.b.chapterTitle.text)
        assertEquals("第 2 / 3 章", h.b.bookProgress.text)
        h.b.btnPrev.performClick()
        assertEquals("第一章 出门", h.b.chapterTitle.text)
        // one minute is 150 chars at the default rate: from 0 into the second sentence
        h.b.btnForward.performClick()
        assertEquals(1, h.service.currentSentenceIndex)
        assertTrue(h.b.currentParagraph.text.startsWith("乙"))
        h.b.btnRewind.performClick()
        assertEquals(0, h.service.currentSentenceIndex)
        h.b.progressBar.progress = 2
        // Setting progress in code does not trigger onStopTrackingTouch, so the listener is called
        // by hand.
        shadowOf(h.b.progressBar).onSeekBarChangeListener.onStopTrackingTouch(h.b.progressBar)
        assertTrue(h.b.currentParagraph.text.startsWith("丙"))
        // 01:20 is 80 s, which at 0.0025 chars/ms means 200 to 202 characters precede the third
        // sentence.
        assertEquals("01:20", h.b.timeCurrent.text)
    }

    @Test fun chapterListJumpsToTheTappedChapter() {
        h.open(book())
        h.b.btnChapters.performClick()
        val started = shadowOf(h.player).nextStartedActivityForResult
        val list = Robolectric.buildActivity(ChapterListActivity::class.java, started.intent).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.rv_chapters)
        // RecyclerView creates no child rows until it has been measured and laid out.
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 2000)
        val titles = (0 until rows.childCount).map { (rows.getChildAt(it) as android.widget.TextView) }
        assertEquals(listOf("第一章 出门", "第二章 回家", "第三章 夜里"), titles.map { it.text.toString() })
        assertEquals(list.getColor(R.color.accent), titles[0].currentTextColor)
        assertNotEquals(list.getColor(R.color.accent), titles[1].currentTextColor)
        titles[2].performClick()
        assertTrue(list.isFinishing)
        // The list's result is delivered back to the player by hand, since nothing else routes it
        // here.
        shadowOf(h.player).receiveResult(started.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        assertEquals(2, h.service.currentChapterIndex)
        assertEquals("第三章 夜里", h.b.chapterTitle.text)
    }

    @Test fun sleepTimerCountsDownPausesAndAsksToRestart() {
        h.open(book())
        h.initTts()
        // the engine is still on the first sentence while the clock runs
        h.tts().setOnUtteranceProgressListener(null)
        h.b.btnPlay.performClick()
        h.b.btnTimer.performClick()
        // Item 0 is the 15-minute row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("15:00", h.b.btnTimerText.text)
        // idleFor advances the main looper's clock and runs any tasks posted within that minute.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals("14:00", h.b.btnTimerText.text)
        assertTrue(h.service.isPlaying)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        assertFalse(h.service.isPlaying)
        assertEquals(h.app.getString(R.string.timer_off), h.b.btnTimerText.text)

        // The duration is still 15 minutes but remaining is 0, so play asks about restarting
        // before it starts.
        h.b.btnPlay.performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(h.app.getString(R.string.timer_restart_title), shadowOf(ask).title)
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        h.idle()
        assertTrue(h.service.isPlaying)
        assertEquals("15:00", h.b.btnTimerText.text)

        h.b.btnTimerIcon.performClick()
        // Item 4 is the cancel row after the four durations; cancelling clears the duration as
        // well.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4)
        assertEquals(0L, h.service.timerDurationMs)
        assertEquals(h.app.getString(R.string.timer_off), h.b.btnTimerText.text)
    }

    @Test fun themeCyclesAndIsRemembered() {
        val dayText = h.b.bookTitle.currentTextColor
        // Two taps go from auto to day to night, and each one recreates the page.
        h.b.btnTheme.performClick()
        h.b.btnThemeIcon.performClick()
        // A freshly built activity reads the stored mode, which shows that night mode was saved.
        h.controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        assertEquals(h.app.getString(R.string.theme_night), h.b.btnThemeIcon.contentDescription)
        assertNotEquals(dayText, h.b.bookTitle.currentTextColor)
        assertEquals(h.app.getColor(R.color.bg_dark), (h.player.window.decorView.background as ColorDrawable).color)
        // A third tap wraps the mode back to 0, which is auto.
        h.b.btnTheme.performClick()
        h.controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        assertEquals(h.app.getString(R.string.theme_auto), h.b.btnThemeIcon.contentDescription)
        // dayText was captured under auto mode at the start, so auto must give back the same
        // colour.
        assertEquals(dayText, h.b.bookTitle.currentTextColor)
    }

    @Test fun settingsPickAnEngineAndTestIt() {
        val engine = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "com.example.tts"; name = "com.example.tts.Engine" }
            nonLocalizedLabel = "示例引擎"
        }
        // The fake engine is registered for the TTS service intent, and the assertion below
        // expects its label in the settings list.
        shadowOf(h.app.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine)
        h.initTts()
        val before = h.tts()
        h.b.btnMore.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val settings = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("系统默认", "示例引擎"), (0 until 2).map { settings.listView.adapter.getItem(it).toString() })
        shadowOf(settings).clickOnItem(1)
        // Picking the engine replaces the TextToSpeech instance, and the new one is not ready
        // until it is initialized again.
        assertNotSame(before, h.tts())
        assertEquals("com.example.tts", h.service.selectedEngine)
        assertFalse(h.service.ttsReady)
        h.initTts()
        // The neutral button speaks the fixed test sentence once the new engine is ready.
        settings.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick()
        h.idle()
        assertEquals(listOf("这是一段测试语音，引擎工作正常。"), shadowOf(h.tts()).spokenTextList)
    }
}

/*
 * Builds one TtsReaderService with Robolectric and registers its binder, so the PlayerActivity
 * built afterwards binds to that very instance; tests then drive the service directly and the
 * player through its views. initTts completes the fake speech engine's setup and puts a listener
 * between the engine and the service that delays each onStart by one main-looper turn. open walks
 * the player's menu to the file picker and answers it with a file, and awaitLoaded polls the main
 * looper until the background parse has finished. The companion holds sample books whose chapter
 * and sentence layout the tests rely on.
 */
package com.brivovex.txtreader

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.View
import android.view.ViewGroup
import com.brivovex.txtreader.databinding.ActivityPlayerBinding
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

/**
 * The real service, handed to bindService as Android would hand it, and the player on top of it.
 * Test helper only.
 */
class PlayerHarness {
    val app = RuntimeEnvironment.getApplication()
    /**
     * create() runs onCreate, so the service is set up before its binder is taken below.
     */
    val service: TtsReaderService = Robolectric.buildService(TtsReaderService::class.java).create().get()

    init {
        // Kotlin runs initializers and init blocks in declaration order, so this registration is
        // in place before the activity at the next property is created and set up; moved below it,
        // a bind made during setup would not reach this service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TtsReaderService::class.java),
            service.onBind(Intent(app, TtsReaderService::class.java)),
        )
    }

    /**
     * setup() takes the activity through create, start and resume; this is a var so a test can
     * swap in another controller, and player and b read it on every access.
     */
    var controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
    val player: PlayerActivity get() = controller.get()
    /**
     * Rebuilt on each call from the first child of the content frame, so it always reflects the
     * current activity's views.
     */
    val b: ActivityPlayerBinding get() = ActivityPlayerBinding.bind(player.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

    /**
     * The most recent TextToSpeech made in this process, which is the service's as long as nothing
     * else has made one since.
     */
    fun tts(): TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()

    /**
     * The engine reports that it is ready. The shadow starts an utterance queued from onStart
     * before the one ahead of it is done; an engine does not, so each onStart waits one turn.
     */
    fun initTts() {
        shadowOf(tts()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The service's own listener is kept before it is replaced, so every call can be passed
        // through to it.
        val serviceListener = shadowOf(tts()).utteranceProgressListener
        val main = Handler(Looper.getMainLooper())
        tts().setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                // Deferred to the main looper, so an onStart only reaches the service when idle()
                // or another looper step runs it.
                main.post { serviceListener.onStart(utteranceId) }
            }
            // onDone and onError pass straight through, undelayed.
            override fun onDone(utteranceId: String?) = serviceListener.onDone(utteranceId)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = serviceListener.onError(utteranceId)
        })
    }

    /**
     * Runs every task already due on the main looper.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The player's more menu → menu_open; what it started gets the picked file as its result. */
    fun open(file: File, chapter: Int? = null, sentence: Int? = null) {
        b.btnMore.performClick()
        // Item 0 of the menu dialog is the open entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // Takes and removes the activity start the menu item made, so its intent and request code
        // can be answered.
        val started = shadowOf(player).nextStartedActivityForResult
        val result = Intent().setData(Uri.fromFile(file))
        // Extras only go in when given, so the player sees no extra rather than a default.
        chapter?.let { result.putExtra(PlayerActivity.EXTRA_CHAPTER, it) }
        sentence?.let { result.putExtra(PlayerActivity.EXTRA_SENTENCE, it) }
        // Delivered with the started intent's request code, as the player would get it once the
        // other screen finished.
        shadowOf(player).receiveResult(started.intent, Activity.RESULT_OK, result)
        awaitLoaded()
    }

    /** Parsing runs on a thread of its own: wait until the loading overlay is gone again. */
    fun awaitLoaded() {
        // A ten-second deadline: 10_000_000_000 ns.
        val until = System.nanoTime() + 10_000_000_000L
        // A do-while, so it sleeps and idles at least once even if the overlay is not shown yet
        // when this is called.
        do {
            // Sleeping gives the parse thread time; idling then lets the main-looper work run.
            Thread.sleep(5)
            idle()
        } while (b.loadingOverlay.visibility == View.VISIBLE && System.nanoTime() < until)
        // Fails the test if the deadline passed with the overlay still up.
        assertTrue("book still loading", b.loadingOverlay.visibility != View.VISIBLE)
    }

    companion object {
        /** Three chapters; the first has three sentences of 100 chars each (40 s at the default rate). */
        val LONG_FIRST = "第一章 出门\n" + "甲".repeat(99) + "。" + "乙".repeat(99) + "！" + "丙".repeat(99) + "？\n" +
            "第二章 回家\n天黑了。该回家了。\n第三章 夜里\n月亮升起来了。\n"

        /**
         * Chapter one has three sentences, chapter two two and chapter three one; sentence 1 of
         * chapter two is 该回家了？.
         */
        val THREE_CHAPTERS = "第一章 出门\n天气很好。我们去公园吧！他点了点头。\n第二章 回家\n天黑了。该回家了？\n第三章 夜里\n月亮升起来了。\n"
    }
}

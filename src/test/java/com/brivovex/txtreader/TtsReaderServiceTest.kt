/*
 * Drives the real TtsReaderService through the harness's fake speech engine and Robolectric's
 * shadows of the notification, audio and media systems. Each test loads the same two-chapter book
 * (two sentences, then one) and checks the service's indices, what the engine was told to speak,
 * the playing flag or the silent AudioTrack. Tests that need playback to stay on remove the
 * engine's progress listener after initTts, so no utterance reports its end and nothing advances.
 * Private fields are reached by name through reflection, so renaming them in the service breaks
 * these tests.
 */
package com.brivovex.txtreader

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import android.os.Process
import android.media.session.ISessionCallback
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TtsReaderServiceTest {
    private val h = PlayerHarness()
    private val service = h.service
    private val book = BookParser.parse("两章", "第一章 甲\n一句。二句。\n第二章 乙\n三句。\n")

    /**
     * Reads the notification the service posted under its own id from the shadow
     * NotificationManager.
     */
    private fun notification(): Notification =
        shadowOf(h.app.getSystemService(NotificationManager::class.java)).getNotification(TtsReaderService.NOTIFICATION_ID)

    /** The silent track that play() keeps the audio output with. */
    private fun silentTrack(): AudioTrack = ReflectionHelpers.getField(service, "silentTrack")

    @Test fun readsSentenceAfterSentenceIntoTheNextChapter() {
        service.loadBook(book)
        h.initTts()
        service.play()
        // Read after play(), which keeps the track, and held here so its state can be checked
        // after reading ends.
        val track = silentTrack()
        // Runs the deferred onStart callbacks, so both sentences of chapter one are spoken and the
        // index rests on the last one, 1.
        h.idle()
        assertEquals(1, service.currentSentenceIndex)
        assertEquals(listOf("一句。", "二句。"), shadowOf(h.tts()).spokenTextList)
        // a second's pause, the next chapter's title, then its text
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Chapter two begins only after the looper clock moves one second; its title goes to the
        // engine before its sentence.
        assertEquals(1, service.currentChapterIndex)
        assertEquals(listOf("一句。", "二句。", "第二章 乙", "三句。"), shadowOf(h.tts()).spokenTextList)
        // Past the last sentence of the last chapter, playback stops, and the silent track stops
        // with it.
        assertFalse(service.isPlaying)
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.playState)
    }

    @Test fun playPressedBeforeTheEngineIsReadyStartsOnceItIs() {
        service.loadBook(book)
        service.play()
        // With the engine not yet initialised, play() does not start reading.
        assertFalse(service.isPlaying)
        h.initTts()
        // The successful init itself starts reading at the first sentence.
        assertTrue(service.isPlaying)
        assertEquals("一句。", shadowOf(h.tts()).lastSpokenText)
    }

    @Test fun notificationButtonsAndTap() {
        service.loadBook(book)
        // The third notification action moves to the next chapter; its PendingIntent's intent is
        // handed to onStartCommand as the system would deliver it.
        val next = notification().actions[2].actionIntent
        service.onStartCommand(shadowOf(next).savedIntent, 0, 1)
        assertEquals(1, service.currentChapterIndex)
        // The notification text follows the new chapter's title.
        assertEquals("第二章 乙", notification().extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(notification().contentIntent).savedIntent
        // Tapping the notification opens the player.
        assertEquals(PlayerActivity::class.java.name, tap.component?.className)
    }

    @Test fun headsetPlayPauseKeyThroughMediaButtonReceiver() {
        service.loadBook(book)
        h.initTts()
        // Without a progress listener no utterance ends, so isPlaying changes only with the key
        // presses.
        h.tts().setOnUtteranceProgressListener(null)
        // Clears earlier starts, so nextStartedService is the one the receiver makes.
        shadowOf(h.app).clearStartedServices()
        // Two presses of the same key: the first starts reading, the second pauses.
        for (expected in listOf(true, false)) {
            val press = Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
            // MediaButtonReceiver starts the app's media-button service with the key intent.
            MediaButtonReceiver().onReceive(h.app, press)
            val started = shadowOf(h.app).nextStartedService
            // Passes the started intent to the service as the system would.
            service.onStartCommand(started, 0, 1)
            // Robolectric has no system media-session service: hand the key on to the session as it does
            val session: MediaSessionCompat = ReflectionHelpers.getField(service, "mediaSession")
            val stub: ISessionCallback = ReflectionHelpers.getField(session.mediaSession, "mCbStub")
            // Sent as coming from this app's own package, process and uid.
            stub.onMediaButtonFromController(h.app.packageName, Process.myPid(), Process.myUid(), started)
            // Runs the session callback work posted to the main looper.
            h.idle()
            assertEquals(expected, service.isPlaying)
        }
    }

    @Test fun losingAudioFocusPauses() {
        service.loadBook(book)
        h.initTts()
        // As above, playback stays on with nothing ending it.
        h.tts().setOnUtteranceProgressListener(null)
        service.play()
        val track = silentTrack()
        // The silent track plays while reading.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)
        val focus = shadowOf(h.app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest
        // A permanent focus loss, sent to the listener of the service's last focus request.
        focus.audioFocusRequest.onAudioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(service.isPlaying)
        // Pausing stops the silent track too.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.playState)
    }

    @Test fun mediaBrowserClientGetsTheRoot() {
        val component = ComponentName(h.app, TtsReaderService::class.java)
        // Registers the binder the service returns for a browser-service intent in place of the
        // one the harness registered, so the browser's bind gets it.
        shadowOf(h.app).setComponentNameAndServiceForBindService(
            component,
            service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)),
        )
        // MediaBrowserServiceCompat checks that a connecting caller's package belongs to its uid;
        // this makes that uid report this app's package.
        shadowOf(h.app.packageManager).setPackagesForUid(Process.myUid(), h.app.packageName)
        val browser = MediaBrowserCompat(h.app, component, MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        // The connection completes on the main looper.
        h.idle()
        assertTrue(browser.isConnected)
        // The root id the service hands to this client.
        assertEquals("root", browser.root)
    }
}

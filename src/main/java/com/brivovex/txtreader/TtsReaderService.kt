package com.brivovex.txtreader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import com.brivovex.txtreader.model.Book
import com.brivovex.txtreader.model.Chapter
import java.util.Locale

/**
 * 后台播放服务：持有 TTS 引擎、MediaSession、AudioFocus、定时器、MediaBrowserService。
 * 通过 ReaderBinder 暴露给 UI 层控制。
 */
class TtsReaderService : MediaBrowserServiceCompat() {

    // --------------------------------------------------------
    // 内部状态
    // --------------------------------------------------------

    var book: Book? = null
        /**
         * Replaced only by loadBook and null until then; play, nextChapter and the seek methods
         * return early while it is null.
         */
        private set

    /**
     * Index into book.chapters. loadBook stores its argument as given and seekToChapter clamps it;
     * currentChapter() uses getOrNull, so a value outside the list yields null instead of
     * throwing.
     */
    var currentChapterIndex = 0
        private set

    /**
     * Sentence being spoken or next to speak in the current chapter; utterance ids carry it as
     * "utt_<n>", and onStart and onDone act only on an id that matches it.
     */
    var currentSentenceIndex = 0
        private set

    /**
     * Set by a play() that got focus and cleared by pause, an engine error or the end of the last
     * chapter; chapter and seek methods read it to decide whether to restart speech.
     */
    var isPlaying = false
        private set

    /**
     * Set only by a successful engine init and cleared at the start of every initTts; while false,
     * play() just records pendingPlay and testTts returns.
     */
    var ttsReady = false
        private set

    /** 回调：UI 层注册一次，Service 触发时分发。 */
    var callback: StateCallback? = null

    /**
     * Events sent to the one registered callback; onDebugLog has an empty default body, so an
     * implementer may leave it out while the other five must be written.
     */
    interface StateCallback {
        fun onSentenceChanged(sentenceIndex: Int, sentence: String)
        fun onChapterChanged(chapterIndex: Int, chapterTitle: String)
        fun onPlayStateChanged(isPlaying: Boolean)
        fun onTimerTick(remainingMs: Long)
        fun onTimerFinished()
        fun onDebugLog(msg: String) {}
    }

    /**
     * Zero when no book is loaded or currentChapterIndex points outside the chapter list.
     */
    val currentChapterSentenceCount: Int
        get() = book?.chapters?.getOrNull(currentChapterIndex)?.sentences?.size ?: 0

    val totalChapters: Int
        get() = book?.chapters?.size ?: 0

    // --------------------------------------------------------
    // 内部组件
    // --------------------------------------------------------

    private var tts: TextToSpeech? = null
    /** 用户选择的 TTS 引擎包名，null = 系统默认 */
    var selectedEngine: String? = null
    /** 最后一次 TTS init 状态：0=SUCCESS, -1=ERROR, -99=未初始化过 */
    var ttsInitStatus = -99
    /**
     * Counts automatic re-inits of the default engine after failures; reset to 0 by a successful
     * init and by reinitWithEngine.
     */
    private var ttsRetryCount = 0
    // pendingPlay: TTS 未就绪时标记，ttsReady 后自动续播
    private var pendingPlay = false

    /**
     * Assigned in onCreate by initAudioFocus and initMediaSession before any other member uses
     * them, which is why onCreate requests focus only after initAudioFocus.
     */
    private lateinit var audioManager: AudioManager
    private lateinit var audioFocusRequest: AudioFocusRequest
    private lateinit var mediaSession: MediaSessionCompat

    /**
     * Last length given to startTimer; it survives the end of a countdown so play(autoRestartTimer
     * = true) can start another of the same length, and cancelTimer zeroes it to turn that restart
     * off.
     */
    var timerDurationMs = 0L
    /**
     * Updated on each tick and 0 when idle or finished; play restarts the timer only when this is
     * 0, so a countdown still running keeps its remaining time.
     */
    var timerRemainingMs = 0L
    private var countDownTimer: CountDownTimer? = null

    /**
     * Retries, the chapter gap and the engine's progress callbacks run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // --------------------------------------------------------
    // Binder
    // --------------------------------------------------------

    inner class ReaderBinder : Binder() {
        // Returns the service instance itself, so a bound client calls its public methods
        // directly.
        fun getService(): TtsReaderService = this@TtsReaderService
    }

    private val binder = ReaderBinder()

    /**
     * Clients binding with the MediaBrowserService action get the framework's binder from super;
     * any other bind intent gets the local ReaderBinder.
     */
    override fun onBind(intent: Intent): IBinder? {
        // MediaBrowserService 的 onBind 要用 super，普通绑定用 ReaderBinder
        return if (intent.action == MediaBrowserServiceCompat.SERVICE_INTERFACE) {
            super.onBind(intent)
        } else {
            binder
        }
    }

    // --------------------------------------------------------
    // 生命周期
    // --------------------------------------------------------

    override fun onCreate() {
        super.onCreate()
        // Order matters: the speed rate is loaded before any position math, the channel exists
        // before startForeground posts to it, and the session and focus request are built before
        // updatePlaybackState and requestAudioFocus use them.
        loadSpeedPrefs()
        createNotificationChannel()
        initMediaSession()
        initAudioFocus()
        // 立即获取音频焦点
        audioManager.requestAudioFocus(audioFocusRequest)
        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
        // buildNotification reads mediaSession.sessionToken, so this has to come after
        // initMediaSession.
        startForeground(NOTIFICATION_ID, buildNotification())
        debugLog("TtsReaderService created, session active")
        // Engine startup finishes later in ttsInitListener; play() calls before then are held
        // through pendingPlay.
        initTts()
    }

    override fun onDestroy() {
        // A pending init retry, chapter gap or engine callback must not run on a destroyed service.
        handler.removeCallbacksAndMessages(null)
        // stop drops queued sentences before the engine is shut down; the silent track and its
        // thread are released, focus is abandoned with failures ignored, and the session is
        // released just before super.
        tts?.stop()
        tts?.shutdown()
        countDownTimer?.cancel()
        stopSilentTrack()
        try { audioManager.abandonAudioFocusRequest(audioFocusRequest) } catch (_: Exception) {}
        mediaSession.release()
        super.onDestroy()
    }

    // --------------------------------------------------------
    // TTS 初始化（带重试 + 引擎选择）
    // --------------------------------------------------------

    private fun initTts() {
        // Cleared first so play() defers while the new engine starts. The old engine is shut down
        // before its replacement is built; with selectedEngine set, that package is passed as the
        // engine to use, otherwise the system default is used.
        ttsReady = false
        tts?.shutdown()
        tts = null
        tts = if (selectedEngine != null) {
            TextToSpeech(applicationContext, ttsInitListener, selectedEngine)
        } else {
            TextToSpeech(applicationContext, ttsInitListener)
        }
    }

    /**
     * Runs once for every engine creation, including retries and engine switches. On success it
     * sets the language, attaches the progress listener, marks the engine ready and replays a
     * deferred play(). On failure only the default engine is retried; a chosen engine that fails
     * stays down until reinitWithEngine is called again.
     */
    private val ttsInitListener = TextToSpeech.OnInitListener { status ->
        ttsInitStatus = status
        if (status == TextToSpeech.SUCCESS) {
            // The language is set to Chinese for every engine, whatever the device locale.
            tts?.language = Locale.CHINESE
            tts?.setOnUtteranceProgressListener(utteranceListener)
            ttsReady = true
            ttsRetryCount = 0
            if (pendingPlay) {
                pendingPlay = false
                play()
            }
        } else {
            // 自动重试（最多3次）
            if (ttsRetryCount < 3 && selectedEngine == null) {
                ttsRetryCount++
                tts?.shutdown()
                tts = null
                // Delay grows with the count: 1500 ms after the first failure, 3000 ms after the
                // second, 4500 ms after the third; after a fourth failure the count is already 3
                // and nothing more is scheduled.
                handler.postDelayed({ initTts() }, 1500L * ttsRetryCount)
            }
            // 自定义引擎失败不自动重试，等用户选择
        }
    }

    /** 切换 TTS 引擎 */
    fun reinitWithEngine(enginePackage: String?) {
        // Passing null selects the system default, which also brings back automatic retries;
        // resetting the count gives the new engine a full three retries.
        selectedEngine = enginePackage
        ttsRetryCount = 0
        initTts()
    }

    /** 播放测试语句，验证 TTS 引擎是否正常 */
    fun testTts() {
        // Nothing happens before the engine is ready. The test phrase is spoken even while paused,
        // but its onDone resumes reading only when isPlaying is true.
        if (!ttsReady) return
        // QUEUE_FLUSH drops any queued sentences. When "test_utt" is done, reading goes on from the
        // current sentence, as after a chapter title.
        tts?.speak("这是一段测试语音，引擎工作正常。", TextToSpeech.QUEUE_FLUSH, null, "test_utt")
    }

    /** 获取可用的 TTS 引擎列表 */
    fun getAvailableEngines(): List<Pair<String, String>> {
        // Lists each installed service that answers the engine intent as a pair of package name
        // and visible label; the package name is the value reinitWithEngine takes. The list is
        // empty when no engine is found.
        val intent = Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)
        val pm = applicationContext.packageManager
        return pm.queryIntentServices(intent, 0).map { ri ->
            ri.serviceInfo.packageName to ri.loadLabel(pm).toString()
        }
    }

    /** 监听每句 TTS 播放进度 */
    private val utteranceListener = object : UtteranceProgressListener() {
        // Keeps one sentence queued ahead: when "utt_<n>" starts and n is still the current index,
        // sentence n+1 is added with QUEUE_ADD as "utt_<n+1>", so the engine runs into it without
        // a gap. Title, test and stale ids stop at the parse or index check.
        override fun onStart(utteranceId: String?) {
            // The engine calls back on a thread of its own; seeks and chapter changes are on main.
            if (Looper.myLooper() != handler.looper) { handler.post { onStart(utteranceId) }; return }
            // Recorded for any id, title included, so the speed sample in onDone always measures
            // from the most recent start.
            sentenceStartTimeMs = System.currentTimeMillis()
            // 预读下一句到 QUEUE_ADD
            val idx = utteranceId?.removePrefix("utt_")?.toIntOrNull() ?: return
            if (idx != currentSentenceIndex) return
            val chapter = currentChapter() ?: return
            // Nothing is queued after the last sentence; onDone handles the move to the next
            // chapter.
            if (idx + 1 < chapter.sentences.size) {
                tts?.speak(
                    chapter.sentences[idx + 1],
                    TextToSpeech.QUEUE_ADD,
                    null,
                    "utt_${idx + 1}",
                )
            }
        }

        // Moves the position forward when the current sentence ends. The next sentence is already
        // queued by onStart, so within a chapter this only bumps the index and reports it; it
        // speaks only after a title or test phrase.
        override fun onDone(utteranceId: String?) {
            if (Looper.myLooper() != handler.looper) { handler.post { onDone(utteranceId) }; return }
            // 章节标题（或试听）播完，开始播正文
            if (utteranceId == "chapter_title" || utteranceId == "test_utt") {
                // A title or test phrase has no index. When it ends during playback, the current
                // sentence is spoken with QUEUE_FLUSH, which starts the body at sentence 0 after a
                // chapter change or resumes reading after a test.
                if (isPlaying) {
                    speakCurrentSentence(flushQueue = true)
                }
                return
            }
            // Milliseconds since the latest onStart of any utterance.
            val elapsed = System.currentTimeMillis() - sentenceStartTimeMs

            val idx = utteranceId?.removePrefix("utt_")?.toIntOrNull() ?: return
            // Ids that do not parse as "utt_<n>" end here. So do stale ids.
            // Neither kind advances the reading position or feeds the speed estimate.
            if (idx != currentSentenceIndex) return

            val spokenChapter = currentChapter()
            val charCount = spokenChapter?.sentences?.getOrNull(idx)?.length ?: 0
            // Only sentences over 5 characters taking 200 to 20000 ms are sampled. Example: 30
            // chars in 10000 ms gives 0.003; blended with a stored 0.0025 this is 0.003 × 0.2 +
            // 0.0025 × 0.8 = 0.0026 chars/ms, then written to prefs.
            if (charCount > 5 && elapsed in 200..20000) {
                val sample = charCount.toDouble() / elapsed
                measuredCharsPerMs = sample * EMA_ALPHA + measuredCharsPerMs * (1 - EMA_ALPHA)
                saveSpeedPrefs()
            }

            val chapter = currentChapter() ?: return
            // Example: in a 3-sentence chapter, finishing index 0 or 1 moves the index forward;
            // finishing index 2 takes the chapter branch.
            if (currentSentenceIndex < chapter.sentences.size - 1) {
                currentSentenceIndex++
                callback?.onSentenceChanged(currentSentenceIndex, chapter.sentences[currentSentenceIndex])
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
            } else {
                // At the last sentence: if a later chapter exists, the switch waits 1000 ms;
                // otherwise reading ends on the final sentence and the session reports STOPPED.
                val chapterCount = book?.chapters?.size ?: 0
                if (currentChapterIndex < chapterCount - 1) {
                    // 章节间停顿 1 秒
                    handler.postDelayed({
                        if (!isPlaying) return@postDelayed  // 停顿期间被暂停了
                        // The index changes only after the gap, so a pause during it leaves the
                        // position on the last sentence of the finished chapter.
                        currentChapterIndex++
                        currentSentenceIndex = 0
                        snapshotChapterSpeed()
                        notifyChapterChanged()
                        // 朗读章节标题，播完自动接正文
                        val title = currentChapter()?.title ?: ""
                        // QUEUE_FLUSH under the "chapter_title" id lets onDone start the body of
                        // the new chapter once the title has been spoken.
                        tts?.speak(title, TextToSpeech.QUEUE_FLUSH, null, "chapter_title")
                    }, 1000L)
                } else {
                    // End of the book: the flag is cleared and the silent track stopped, while
                    // audio focus is kept.
                    isPlaying = false
                    stopSilentTrack()
                    callback?.onPlayStateChanged(false)
                    updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
                }
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            if (Looper.myLooper() != handler.looper) { handler.post { @Suppress("DEPRECATION") onError(utteranceId) }; return }
            // Clears isPlaying and tells the callback; a later play() speaks the current sentence
            // again from its start.
            isPlaying = false
            callback?.onPlayStateChanged(false)
        }
    }

    // --------------------------------------------------------
    // MediaSession
    // --------------------------------------------------------

    /** AudioFocus 监听：永久失去焦点时暂停。 */
    private fun initAudioFocus() {
        // One full-focus request for spoken media is built here and reused by onCreate, every
        // play() and onDestroy.
        audioManager = getSystemService(AudioManager::class.java)
        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setOnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    // A permanent loss goes through pause(), so the UI, session and notification
                    // all show paused; focus is asked for again only by the next play().
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        pause()
                    }
                    // 其它焦点变化不处理
                }
            }
            .build()
    }

    private fun initMediaSession() {
        // Media-button intents are routed back to this service, where onStartCommand hands them to
        // MediaButtonReceiver.handleIntent.
        val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON).apply {
            setClass(this@TtsReaderService, TtsReaderService::class.java)
        }
        // From Android 12 a PendingIntent must state its mutability; FLAG_MUTABLE is chosen there
        // and older versions use FLAG_UPDATE_CURRENT.
        val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val mediaButtonPendingIntent = PendingIntent.getService(
            this,
            0,
            mediaButtonIntent,
            pendingIntentFlags,
        )
        // Session callbacks map transport controls onto the same public methods the binder uses;
        // play from the session or a key also restarts a sleep timer that has run out.
        mediaSession = MediaSessionCompat(this, "TtsReaderService").apply {
            setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS,
            )
            setMediaButtonReceiver(mediaButtonPendingIntent)
            @Suppress("DEPRECATION")
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    debugLog("MediaSession.onPlay()")
                    play(autoRestartTimer = true)
                }
                override fun onPause() {
                    debugLog("MediaSession.onPause()")
                    pause()
                }
                override fun onSkipToNext() { nextChapter() }
                override fun onSkipToPrevious() { previousChapter() }

                /**
                 * 物理按键拦截。
                 * 处理后返回 true，否则交给默认处理。
                 */
                override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                    // Only key-down events are acted on, so each press fires once; key-up events
                    // and other keys fall through to the default handling.
                    val event = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    debugLog("onMediaButtonEvent: keyCode=${event?.keyCode} action=${event?.action}")
                    if (event?.action == KeyEvent.ACTION_DOWN) {
                        when (event.keyCode) {
                            KeyEvent.KEYCODE_HEADSETHOOK,
                            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                                if (isPlaying) pause() else play(autoRestartTimer = true)
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                                nextChapter()
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                                previousChapter()
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                                play(autoRestartTimer = true)
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                                // A pause key also toggles, so when already paused it starts
                                // playback.
                                if (isPlaying) pause() else play(autoRestartTimer = true)
                                return true
                            }
                        }
                    }
                    return super.onMediaButtonEvent(mediaButtonEvent)
                }
            })
            // Active from creation, and its token is published to browser clients through
            // sessionToken.
            isActive = true
        }
        sessionToken = mediaSession.sessionToken
    }

    /**
     * No client is refused; every one gets the same root id.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?,
    ): BrowserRoot = BrowserRoot("root", null)

    override fun onLoadChildren(
        parentId: String,
        result: Result<List<MediaBrowserCompat.MediaItem>>,
    ) {
        // Browsing always yields an empty list; clients use the session token for control and
        // metadata.
        result.sendResult(emptyList())
    }

    // --------------------------------------------------------
    // 公开控制 API（Binder + MediaSession 回调共用）
    // --------------------------------------------------------

    fun loadBook(newBook: Book, chapterIndex: Int = 0, sentenceIndex: Int = 0) {
        // Stops speech and resets to paused at the given position, keeping the engine and any
        // running timer. For a chapter index outside the list, currentChapter() is null, so
        // metadata is skipped and the chapter callback gets an empty title.
        tts?.stop()
        this.book = newBook
        this.currentChapterIndex = chapterIndex
        this.currentSentenceIndex = sentenceIndex
        isPlaying = false
        stopSilentTrack()
        // The snapshot is taken before metadata so the estimated duration uses the current rate.
        snapshotChapterSpeed()
        updateMediaMetadata()
        callback?.onChapterChanged(currentChapterIndex, currentChapter()?.title ?: "")
        callback?.onPlayStateChanged(false)
        try {
            // Calling startForeground again refreshes the foreground notification with the new
            // book; a failure is only logged.
            startForeground(NOTIFICATION_ID, buildNotification())
        } catch (e: Exception) {
            // 前台启动失败时仅记录日志
            android.util.Log.e("TxtReader", "startForeground failed", e)
        }
    }

    fun play(autoRestartTimer: Boolean = false) {
        // Order of checks: an engine not ready defers the call even with no book; with no book
        // nothing happens; refused focus returns with state unchanged, leaving any deferred flag
        // set until the next play or pause.
        if (!ttsReady) { pendingPlay = true; return }
        if (book == null) return

        // ★ 验证：当前确实是焦点持有者才发声音
        val focusResult = audioManager.requestAudioFocus(audioFocusRequest)
        if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return  // 焦点被占，不播放
        }
        pendingPlay = false

        // 启动静音维持 AudioTrack
        startSilentTrack()

        // Restarts only for session, key and notification plays, only when a length is set and the
        // last countdown finished. Example: a 1800000 ms timer that ran out leaves remaining 0, so
        // the next headset play starts 30 minutes again.
        if (autoRestartTimer && timerDurationMs > 0 && timerRemainingMs == 0L) {
            startTimer(timerDurationMs)
        }
        isPlaying = true
        // Speaks the current sentence with QUEUE_FLUSH; onStart then queues the one after it.
        speakCurrentSentence()
        callback?.onPlayStateChanged(true)
        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
    }

    /**
     * Also runs when already paused: it still stops the engine, drops a deferred play and
     * refreshes session and notification. Audio focus is kept.
     */
    fun pause() {
        android.util.Log.i("TxtReader", "pause() called, wasPlaying=$isPlaying")
        pendingPlay = false
        tts?.stop()
        isPlaying = false
        // play() starts the silent track again.
        stopSilentTrack()
        callback?.onPlayStateChanged(false)
        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
    }

    /**
     * Does nothing on the last chapter. Moves to sentence 0 of the next chapter without speaking
     * its title, unlike the automatic chapter change, and restarts speech only if it was playing.
     */
    fun nextChapter() {
        val chapters = book?.chapters ?: return
        if (currentChapterIndex < chapters.size - 1) {
            currentChapterIndex++
            currentSentenceIndex = 0
            val wasPlaying = isPlaying
            tts?.stop()
            snapshotChapterSpeed()
            notifyChapterChanged()
            if (wasPlaying) { speakCurrentSentence() }
        }
    }

    /**
     * Mirror of nextChapter that does nothing on the first chapter; with no book the index stays
     * 0, so the check fails.
     */
    fun previousChapter() {
        if (currentChapterIndex > 0) {
            currentChapterIndex--
            currentSentenceIndex = 0
            val wasPlaying = isPlaying
            tts?.stop()
            snapshotChapterSpeed()
            notifyChapterChanged()
            if (wasPlaying) { speakCurrentSentence() }
        }
    }

    /** 快进 1 分钟 */
    fun skipForward() = skipByMinutes(1)

    /** 快退 1 分钟 */
    fun skipBackward() = skipByMinutes(-1)

    /** 快进/快退指定分钟 */
    private fun skipByMinutes(minutes: Int) {
        // Turns minutes into characters with the live measured rate, then maps the shifted offset
        // back to a sentence. Example: at 0.0025 chars/ms one minute is 60000 × 0.0025 = 150
        // chars, so from offset 400 a forward skip targets 550 and a backward one 250, clamped to
        // 0..charCount.
        val chapter = currentChapter() ?: return
        val targetMs = (minutes * 60_000).toDouble()
        val charsToSkip = (measuredCharsPerMs * targetMs).toInt()

        val currentCharOffset = BookParser.charOffsetOfSentence(chapter.sentences, currentSentenceIndex)
        val targetOffset = (currentCharOffset + charsToSkip).coerceIn(0, chapter.charCount)

        currentSentenceIndex = BookParser.sentenceIndexAtCharOffset(chapter.sentences, targetOffset)

        // Speech restarts with QUEUE_FLUSH only if playing; the sentence callback and session
        // position are updated either way.
        val wasPlaying = isPlaying
        tts?.stop()
        if (wasPlaying) { speakCurrentSentence() }

        callback?.onSentenceChanged(currentSentenceIndex, chapter.sentences.getOrElse(currentSentenceIndex) { "" })
        updatePlaybackState(if (wasPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
    }

    fun seekToSentence(sentenceIndex: Int) {
        val chapter = currentChapter() ?: return
        // Example: 50 in a 20-sentence chapter becomes 19, and -3 becomes 0.
        currentSentenceIndex = sentenceIndex.coerceIn(0, chapter.sentences.size - 1)
        val wasPlaying = isPlaying
        tts?.stop()
        if (wasPlaying) { speakCurrentSentence() }
        callback?.onSentenceChanged(currentSentenceIndex, chapter.sentences.getOrElse(currentSentenceIndex) { "" })
        updatePlaybackState(if (wasPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
    }

    fun seekToChapter(chapterIndex: Int) {
        val chapters = book?.chapters ?: return
        // Clamped the same way; unlike nextChapter, a target equal to the current chapter still
        // restarts it at sentence 0.
        currentChapterIndex = chapterIndex.coerceIn(0, chapters.size - 1)
        currentSentenceIndex = 0
        val wasPlaying = isPlaying
        tts?.stop()
        snapshotChapterSpeed()
        notifyChapterChanged()
        if (wasPlaying) { speakCurrentSentence() }
    }

    // --------------------------------------------------------
    // 定时器
    // --------------------------------------------------------

    fun startTimer(durationMs: Long) {
        // A previous countdown is cancelled first, so only one runs; ticks arrive every 1000 ms
        // and store the remaining time.
        countDownTimer?.cancel()
        timerDurationMs = durationMs
        timerRemainingMs = durationMs
        countDownTimer = object : CountDownTimer(durationMs, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                timerRemainingMs = millisUntilFinished
                callback?.onTimerTick(millisUntilFinished)
            }
            override fun onFinish() {
                // Zeroed before pause so a later play(autoRestartTimer = true) treats the
                // countdown as finished.
                timerRemainingMs = 0L
                pause()
                callback?.onTimerFinished()
            }
        }.apply { start() }
    }

    fun cancelTimer() {
        // Zeroing the length as well stops play from starting a new countdown.
        countDownTimer?.cancel()
        countDownTimer = null
        timerDurationMs = 0L
        timerRemainingMs = 0L
    }

    // --------------------------------------------------------
    // 内部：朗读与状态通知
    // --------------------------------------------------------

    private fun currentChapter(): Chapter? =
        book?.chapters?.getOrNull(currentChapterIndex)

    /**
     * Set in onStart and read in onDone to time one utterance for the speed estimate.
     */
    private var sentenceStartTimeMs = 0L

    /**
     * Returns silently when there is no chapter or the index is past its sentences. Every caller
     * uses the default flush, so this replaces whatever the engine had queued; the "utt_<index>"
     * id is what onStart and onDone parse back.
     */
    private fun speakCurrentSentence(flushQueue: Boolean = true) {
        val chapter = currentChapter() ?: return
        val sentence = chapter.sentences.getOrNull(currentSentenceIndex) ?: return
        val queueMode = if (flushQueue) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
        tts?.speak(sentence, queueMode, null, "utt_${currentSentenceIndex}")
    }

    /**
     * Returns with no callback or session update when the index points at no chapter.
     */
    private fun notifyChapterChanged() {
        val chapter = currentChapter() ?: return
        callback?.onChapterChanged(currentChapterIndex, chapter.title)
        updateMediaMetadata()
        // The notification and the session's position follow the new chapter.
        updatePlaybackState(if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
    }

    // --------------------------------------------------------
    // 语速补偿
    // --------------------------------------------------------

    var measuredCharsPerMs: Double = DEFAULT_CHARS_PER_MS
        /**
         * Running speaking speed in characters per millisecond, loaded from prefs and blended
         * after each sampled sentence; the default 0.0025 is 2.5 characters per second.
         */
        private set

    /** 快照：章节开始时固定，整章内不变 */
    var chapterCharsPerMs: Double = DEFAULT_CHARS_PER_MS
        /**
         * Used for the duration and position sent to the session so they stay consistent within a
         * chapter while the live rate changes; skips use the live rate instead.
         */
        private set

    private fun loadSpeedPrefs() {
        val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Stored as a Float, so the Double keeps only Float precision across restarts.
        measuredCharsPerMs = prefs.getFloat(PREFS_KEY_CHARS_PER_MS, DEFAULT_CHARS_PER_MS.toFloat()).toDouble()
        chapterCharsPerMs = measuredCharsPerMs
    }

    private fun snapshotChapterSpeed() {
        chapterCharsPerMs = measuredCharsPerMs
    }

    /**
     * Called once per sampled sentence; apply() queues the write without waiting for it.
     */
    private fun saveSpeedPrefs() {
        applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putFloat(PREFS_KEY_CHARS_PER_MS, measuredCharsPerMs.toFloat()).apply()
    }

    private fun updateMediaMetadata() {
        val book = this.book ?: return
        val chapter = currentChapter() ?: return
        // Example: 3000 chars at 0.0025 chars/ms gives 1200000 ms, a reported length of 20
        // minutes.
        val estimatedDurationMs = (chapter.charCount / chapterCharsPerMs).toLong()
        // 加载 App 图标作为封面图
        val artBitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        // The book title becomes the session title, the chapter title the album, and the chapter
        // count the number of tracks.
        mediaSession.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, book.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, chapter.title)
                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, book.chapters.size.toLong())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, estimatedDurationMs)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artBitmap)
                .build(),
        )
    }

    /**
     * Position is the characters before the current sentence divided by the chapter rate: 500
     * chars at 0.0025 chars/ms gives 200000 ms. The speed is fixed at 1 and the action set never
     * changes. The notification is rebuilt each time, which keeps its play/pause button in step.
     */
    private fun updatePlaybackState(state: Int) {
        val chapter = currentChapter()
        val position = if (chapter != null) {
            val cumulativeChars = BookParser.charOffsetOfSentence(chapter.sentences, currentSentenceIndex)
            (cumulativeChars / chapterCharsPerMs).toLong()
        } else {
            0L
        }
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(state, position, 1f)
                // 支持的媒体操作
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS,
                )
                .build(),
        )
        // 同步刷新通知
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification())
    }

    /** 日志输出到控制台 + 回调给 UI 层 */
    fun debugLog(msg: String) {
        android.util.Log.i("TxtReader", msg)
        callback?.onDebugLog(msg)
    }

    // --------------------------------------------------------
    // 静音维持音轨（播放期间持续输出静音帧）
    // --------------------------------------------------------

    private var silentTrack: android.media.AudioTrack? = null
    private var silentThread: Thread? = null

    /** 创建并启动输出静音帧的 AudioTrack */
    private fun startSilentTrack() {
        // One track at a time: play() calls this on every start, and the call returns at once
        // while a track exists.
        if (silentTrack != null) return
        // 8000 Hz mono 16-bit at the device's minimum buffer size; the silence array holds minBuf
        // / 2 shorts because each sample is 2 bytes, so one write fills the buffer.
        val sampleRate = 8000
        try {
            val minBuf = android.media.AudioTrack.getMinBufferSize(
                sampleRate,
                android.media.AudioFormat.CHANNEL_OUT_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT,
            )
            silentTrack = android.media.AudioTrack.Builder()
                .setAudioAttributes(
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                .setAudioFormat(
                    android.media.AudioFormat.Builder()
                        .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(minBuf)
                .setTransferMode(android.media.AudioTrack.MODE_STREAM)
                .build()
            silentTrack?.play()

            // 用后台线程填充静音帧
            val silence = ShortArray(minBuf / 2)
            // The loop keeps writing silence and ends when interrupted, when the track leaves the
            // playing state or when write reports an error; as a daemon thread it does not keep
            // the process alive.
            silentThread = Thread {
                val track = silentTrack ?: return@Thread
                while (!Thread.currentThread().isInterrupted) {
                    if (track.playState != android.media.AudioTrack.PLAYSTATE_PLAYING) break
                    val written = track.write(silence, 0, silence.size)
                    if (written < 0) break
                }
            }.apply { isDaemon = true; start() }
            debugLog("silentTrack started")
        } catch (e: Exception) {
            // On failure playback still goes ahead without the silent track.
            android.util.Log.e("TxtReader", "startSilentTrack failed", e)
        }
    }

    /** 停止静音维持音轨 */
    private fun stopSilentTrack() {
        // The writer is interrupted first; stopping the track also ends its loop through the
        // playState check. Clearing the field lets startSilentTrack build a fresh track next time.
        silentThread?.interrupt()
        silentThread = null
        try {
            silentTrack?.stop()
        } catch (_: Exception) { /* ignore */ }
        silentTrack?.release()
        silentTrack = null
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps the notification silent; the channel has to exist before the first
        // startForeground.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * 将 Intent 转发给 MediaSessionCompat 处理媒体按键，
     * 并处理通知按钮发来的 ACTION。
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each intent goes first to MediaButtonReceiver.handleIntent for media keys, then its
        // action string is matched for notification buttons; an unknown or missing action does
        // nothing here.
        val action = intent?.action ?: "(null)"
        val keyEvent = intent?.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        debugLog("onStartCommand action=$action keyEvent=${keyEvent?.keyCode}/${keyEvent?.action}")

        // 让 MediaSession 感知并处理媒体按键事件
        val handled = MediaButtonReceiver.handleIntent(mediaSession, intent)
        debugLog("handleIntent result=$handled")

        // 同时处理通知按钮的 ACTION
        when (action) {
            "ACTION_PLAY" -> play(autoRestartTimer = true)
            "ACTION_PAUSE" -> pause()
            "ACTION_NEXT" -> nextChapter()
            "ACTION_PREV" -> previousChapter()
        }
        // After the system kills the service it is not recreated automatically.
        return START_NOT_STICKY
    }

    private fun buildNotification(): Notification {
        // Tapping the notification body opens PlayerActivity.
        val openPlayer = PendingIntent.getActivity(
            this,
            0,
            Intent(this, PlayerActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // 动态按钮：播放 ↔ 暂停
        val playPauseAction = if (isPlaying) {
            // Only play or pause is shown, picked from isPlaying when the notification is built,
            // so it has to be rebuilt after each state change, which updatePlaybackState does.
            val pauseIntent = Intent(this, TtsReaderService::class.java).apply { action = "ACTION_PAUSE" }
            val pi = PendingIntent.getService(this, 1, pauseIntent, PendingIntent.FLAG_IMMUTABLE)
            NotificationCompat.Action(R.drawable.ic_pause, "暂停", pi)
        } else {
            val playIntent = Intent(this, TtsReaderService::class.java).apply { action = "ACTION_PLAY" }
            val pi = PendingIntent.getService(this, 1, playIntent, PendingIntent.FLAG_IMMUTABLE)
            NotificationCompat.Action(R.drawable.ic_play, "播放", pi)
        }

        // Compact view shows all three actions in order: previous, play/pause, next; the
        // notification is marked ongoing only while playing.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_play)
            .setContentTitle(book?.title ?: getString(R.string.app_name))
            .setContentText(currentChapter()?.title ?: "")
            .setContentIntent(openPlayer)
            // 上一章 / 下一章：通过 PendingIntent.getService 发回本服务
            .addAction(
                R.drawable.ic_skip_prev, "上一章",
                PendingIntent.getService(this, 2,
                    Intent(this, TtsReaderService::class.java).apply { action = "ACTION_PREV" },
                    PendingIntent.FLAG_IMMUTABLE),
            )
            .addAction(playPauseAction)
            .addAction(
                R.drawable.ic_skip_next, "下一章",
                PendingIntent.getService(this, 3,
                    Intent(this, TtsReaderService::class.java).apply { action = "ACTION_NEXT" },
                    PendingIntent.FLAG_IMMUTABLE),
            )
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2),
            )
            .setOngoing(isPlaying)
            .build()
    }

    companion object {
        /**
         * Shared by startForeground and notify, so both update the same notification.
         */
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "tts_reader_channel"
        private const val PREFS_NAME = "tts_speed"
        private const val PREFS_KEY_CHARS_PER_MS = "chars_per_ms"
        /**
         * Each new speed sample counts for 20 percent of the blended rate.
         */
        private const val EMA_ALPHA = 0.2
        private const val DEFAULT_CHARS_PER_MS = 0.0025
    }
}

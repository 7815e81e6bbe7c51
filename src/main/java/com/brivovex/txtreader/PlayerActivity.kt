/*
 * Front end of the reader. It starts and binds TtsReaderService, registers itself as the service's
 * callback, and redraws everything from the service's state in render whenever a callback arrives.
 * Books arrive as activity results. From RecentBooksActivity they come as a uri, plus a saved
 * chapter and sentence for a known book; openBook reads and parses that uri on a worker thread and
 * then calls loadBook. Chapter picks arrive from ChapterListActivity. The position is written to
 * RecentBooks under bookUri on pause, on each sentence or chapter change, and when playback stops.
 */
package com.brivovex.txtreader

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.OpenableColumns
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import com.brivovex.txtreader.databinding.ActivityPlayerBinding
import com.brivovex.txtreader.model.Book

/**
 * 播放页：打开书、显示当前句与进度、控制播放。朗读本身全在 TtsReaderService 里，
 * 本页绑定它并注册为 StateCallback。
 */
class PlayerActivity : Activity(), TtsReaderService.StateCallback {

    private lateinit var binding: ActivityPlayerBinding
    /**
     * This is null until the connection arrives and again after a disconnect, so every action goes
     * through service?. and does nothing in the meantime.
     */
    private var service: TtsReaderService? = null

    /** 正在读的书的 uri，保存阅读位置用。 */
    private var bookUri: String? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val s = (binder as TtsReaderService.ReaderBinder).getService()
            service = s
            // The assignment replaces whatever callback was registered before, so this instance is
            // the one that receives state changes.
            s.callback = this@PlayerActivity
            // 书只经本页载入，载入时记在最近列表的最前面：页面重建后由此找回 uri
            if (s.book != null) bookUri = RecentBooks.load(this@PlayerActivity).firstOrNull()?.uri
            // Redraws at once, so a book the service already holds shows up without waiting for
            // the next callback.
            render()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(themed(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        with(binding) {
            btnPlay.setOnClickListener { togglePlay() }
            btnPrev.setOnClickListener { service?.previousChapter() }
            btnNext.setOnClickListener { service?.nextChapter() }
            btnRewind.setOnClickListener { service?.skipBackward() }
            btnForward.setOnClickListener { service?.skipForward() }
            btnMore.setOnClickListener { showMoreMenu() }
            val openChapters = View.OnClickListener { openChapterList() }
            btnChapters.setOnClickListener(openChapters)
            btnChaptersIcon.setOnClickListener(openChapters)
            val showTimer = View.OnClickListener { showTimerMenu() }
            btnTimer.setOnClickListener(showTimer)
            btnTimerIcon.setOnClickListener(showTimer)
            val cycleTheme = View.OnClickListener {
                // The mode cycles 0, 1, 2, 0 (auto, day, night). recreate makes attachBaseContext
                // run again, so themed picks up the new value.
                prefs(this@PlayerActivity).edit().putInt(KEY_THEME, (themeMode(this@PlayerActivity) + 1) % 3).apply()
                recreate()
            }
            btnTheme.setOnClickListener(cycleTheme)
            btnThemeIcon.setOnClickListener(cycleTheme)
            val mode = themeMode(this@PlayerActivity)
            // The stored mode, 0 to 2, indexes THEME_ICONS and THEME_NAMES, which are kept in the
            // same order.
            btnThemeIcon.setImageResource(THEME_ICONS[mode])
            btnThemeIcon.contentDescription = getString(THEME_NAMES[mode])
            progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                // The seek happens only when the finger lifts, so dragging does not jump speech
                // through every sentence in between. progress is a sentence index because render
                // sets max to the last index.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    service?.seekToSentence(seekBar.progress)
                }
            })
        }
        val intent = Intent(this, TtsReaderService::class.java)
        // Starting the service as well as binding it keeps it running after onDestroy unbinds, so
        // reading continues without this page.
        startService(intent)
        bindService(intent, connection, BIND_AUTO_CREATE)
        // The first render runs with no service and shows the no-book state.
        render()
    }

    override fun onPause() {
        // Runs before super, so the position is stored every time the page leaves the foreground.
        savePosition()
        super.onPause()
    }

    override fun onDestroy() {
        // The callback is cleared only if it still points here, so a newer instance that has
        // already registered (for example after a theme recreate) is not cut off.
        service?.let { if (it.callback === this) it.callback = null }
        unbindService(connection)
        super.onDestroy()
    }

    // --------------------------------------------------------
    // StateCallback：可能来自非主线程，界面更新一律交给主线程
    // --------------------------------------------------------

    override fun onSentenceChanged(sentenceIndex: Int, sentence: String) = runOnUiThread { render(); savePosition() }

    override fun onChapterChanged(chapterIndex: Int, chapterTitle: String) = runOnUiThread { render(); savePosition() }

    /**
     * The position is saved only when playback stops; during playback, sentence changes already
     * save it.
     */
    override fun onPlayStateChanged(isPlaying: Boolean) = runOnUiThread { render(); if (!isPlaying) savePosition() }

    override fun onTimerTick(remainingMs: Long) = runOnUiThread { render() }

    override fun onTimerFinished() = runOnUiThread { render() }

    // --------------------------------------------------------
    // 界面
    // --------------------------------------------------------

    private fun render() {
        // Every value is read fresh from the service. With no service or no book, indices fall
        // back to 0 and lists to empty, so the page shows the no-book text and 00:00 times.
        val s = service
        val book = s?.book
        val chapterIndex = s?.currentChapterIndex ?: 0
        val sentenceIndex = s?.currentSentenceIndex ?: 0
        val chapter = book?.chapters?.getOrNull(chapterIndex)
        val sentences = chapter?.sentences ?: emptyList()
        // This rate turns characters into milliseconds. The 1.0 fallback only applies when there
        // is no service, and then every character count is 0.
        val charsPerMs = s?.chapterCharsPerMs ?: 1.0
        val playing = s?.isPlaying == true
        with(binding) {
            bookTitle.text = book?.title ?: getString(R.string.no_book)
            bookProgress.text = if (book == null) "" else getString(R.string.book_progress_format, chapterIndex + 1, book.chapters.size)
            chapterTitle.text = chapter?.title ?: ""
            currentParagraph.text = sentences.getOrNull(sentenceIndex) ?: ""
            // max is the last sentence index, so progress equals the sentence index. An empty
            // chapter gives 0, not -1.
            progressBar.max = (sentences.size - 1).coerceAtLeast(0)
            progressBar.progress = sentenceIndex
            // Example: 12 characters before the third sentence at 0.0025 chars/ms is 4800 ms,
            // which shows as 00:04.
            timeCurrent.text = formatTime(BookParser.charOffsetOfSentence(sentences, sentenceIndex) / charsPerMs)
            timeTotal.text = formatTime((chapter?.charCount ?: 0) / charsPerMs)
            btnPlay.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
            btnPlay.contentDescription = getString(if (playing) R.string.cd_pause else R.string.cd_play)
            val remaining = s?.timerRemainingMs ?: 0L
            // The timer text shows remaining time only while it is counting; 0 means the timer is
            // off or has run out.
            btnTimerText.text = if (remaining > 0) formatTime(remaining.toDouble()) else getString(R.string.timer_off)
        }
    }

    private fun formatTime(ms: Double): String {
        // Time is truncated to whole seconds and minutes never roll into hours, so 5400000 ms
        // shows as 90:00.
        val seconds = (ms / 1000).toLong()
        return "%02d:%02d".format(seconds / 60, seconds % 60)
    }

    /**
     * Nothing is saved unless a service, a book and a uri all exist. bookUri is set only by a
     * successful open, or recovered when the service reconnects.
     */
    private fun savePosition() {
        val s = service ?: return
        val book = s.book ?: return
        val uri = bookUri ?: return
        RecentBooks.save(this, RecentBooks.Entry(uri, book.title, s.currentChapterIndex, s.currentSentenceIndex, book.chapters.size))
    }

    // --------------------------------------------------------
    // 操作
    // --------------------------------------------------------

    private fun togglePlay() {
        val s = service ?: return
        // There are three cases. If playing, it pauses. If a timer ran out (duration kept,
        // remaining 0), it asks first: OK restarts the timer with the same duration and Cancel
        // drops it, and both then play. Otherwise it just plays.
        if (s.isPlaying) {
            s.pause()
        } else if (s.timerDurationMs > 0 && s.timerRemainingMs == 0L) {
            // 上次定时已走完：问一声是否按原时长重新计时
            AlertDialog.Builder(this)
                .setTitle(R.string.timer_restart_title)
                .setMessage(R.string.timer_restart_msg)
                .setPositiveButton(android.R.string.ok) { _, _ -> s.startTimer(s.timerDurationMs); s.play() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> s.cancelTimer(); s.play() }
                .show()
        } else {
            s.play()
        }
    }

    private fun showMoreMenu() {
        // The item order fixes the which values handled below: 0 is open, 1 is settings, 2 is
        // about.
        val items = arrayOf(getString(R.string.menu_open), getString(R.string.menu_settings), getString(R.string.menu_about))
        AlertDialog.Builder(this).setItems(items) { _, which ->
            when (which) {
                // The result comes back under REQUEST_OPEN with a uri, plus the saved position
                // when a recent book was chosen.
                0 -> startActivityForResult(Intent(this, RecentBooksActivity::class.java), REQUEST_OPEN)
                1 -> showSettings()
                2 -> AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("打开 TXT 电子书，按章节和句子切分，用系统的 TTS 引擎在后台朗读，屏幕跟着显示正在读的句子。")
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }.show()
    }

    /** 选 TTS 引擎：系统默认 + 已安装的引擎；「试听」在引擎就绪后播一句测试语音。 */
    private fun showSettings() {
        val s = service ?: return
        // Index 0 stands for the system default and is stored as null; installed engines follow in
        // the same order in both packages and labels.
        val engines = s.getAvailableEngines()
        val packages = listOf<String?>(null) + engines.map { it.first }
        val labels = listOf("系统默认") + engines.map { it.second }
        // indexOf finds the checked row. A null selectedEngine checks the default row, and a
        // package not in the list gives -1, so no row is checked.
        AlertDialog.Builder(this)
            .setTitle(R.string.menu_settings)
            .setSingleChoiceItems(labels.toTypedArray(), packages.indexOf(s.selectedEngine)) { _, which ->
                s.reinitWithEngine(packages[which])
            }
            .setNeutralButton("试听") { _, _ -> s.testTts() }
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun showTimerMenu() {
        val labels = TIMER_LABELS.map { getString(it) }.toTypedArray()
        AlertDialog.Builder(this).setItems(labels) { _, which ->
            val s = service ?: return@setItems
            // Rows 0 to 3 pick 15, 30, 60 or 90 minutes (for example, 30 becomes 1800000 ms). Row
            // 4, the extra label, cancels the timer.
            if (which < TIMER_MINUTES.size) s.startTimer(TIMER_MINUTES[which] * 60_000L) else s.cancelTimer()
            // Renders right away, so the button shows the new timer state before any tick arrives.
            render()
        }.show()
    }

    private fun openChapterList() {
        val s = service ?: return
        val book = s.book ?: return
        val intent = Intent(this, ChapterListActivity::class.java)
            .putExtra(ChapterListActivity.EXTRA_TITLES, book.chapters.map { it.title }.toTypedArray())
            .putExtra(ChapterListActivity.EXTRA_CURRENT, s.currentChapterIndex)
        startActivityForResult(intent, REQUEST_CHAPTER)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a back press lands here without RESULT_OK and changes nothing.
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_CHAPTER -> service?.seekToChapter(data.getIntExtra(EXTRA_CHAPTER, 0))
            REQUEST_OPEN -> data.data?.let {
                // A freshly picked file carries no chapter or sentence extras, so it starts at
                // chapter 0, sentence 0.
                openBook(it, data.getIntExtra(EXTRA_CHAPTER, 0), data.getIntExtra(EXTRA_SENTENCE, 0))
            }
        }
    }

    // --------------------------------------------------------
    // 打开书：后台线程读取与解析，期间显示加载层
    // --------------------------------------------------------

    private fun openBook(uri: Uri, chapterIndex: Int, sentenceIndex: Int) {
        // The overlay is hidden again on the UI thread in every outcome, whether the read
        // succeeds, fails or throws.
        binding.loadingOverlay.visibility = View.VISIBLE
        Thread {
            // Any exception while reading or parsing is logged and treated the same as an
            // unreadable file.
            val book = try {
                readBook(uri)
            } catch (e: Exception) {
                android.util.Log.e("TxtReader", "cannot read $uri", e)
                null
            }
            runOnUiThread {
                binding.loadingOverlay.visibility = View.GONE
                // A file with no non-blank text parses to zero chapters and is refused like a
                // failed read; the service keeps whatever book it had.
                if (book == null || book.chapters.isEmpty()) {
                    Toast.makeText(this, "无法读取这本书", Toast.LENGTH_SHORT).show()
                } else {
                    // bookUri changes only on success, so a failed open leaves positions saving
                    // under the current book.
                    bookUri = uri.toString()
                    service?.loadBook(book, chapterIndex, sentenceIndex)
                }
            }
        }.start()
    }

    private fun readBook(uri: Uri): Book? {
        // The whole file is read into memory. A null stream returns null, which openBook reports
        // as unreadable.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        // The title comes from the provider's display name, else the uri's last segment, else an
        // empty string. The text after the last dot is cut, so 三章.txt becomes 三章, and a name with
        // no dot stays whole.
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: ""
        return BookParser.parse(name.substringBeforeLast('.'), BookParser.decode(bytes))
    }

    companion object {
        /**
         * ChapterListActivity and RecentBooksActivity put their results under these keys.
         */
        const val EXTRA_CHAPTER = "chapter"
        const val EXTRA_SENTENCE = "sentence"
        private const val REQUEST_OPEN = 1
        private const val REQUEST_CHAPTER = 2

        /**
         * TIMER_LABELS has one more entry than TIMER_MINUTES, and that last extra label is the
         * cancel row.
         */
        private val TIMER_MINUTES = intArrayOf(15, 30, 60, 90)
        private val TIMER_LABELS = intArrayOf(
            R.string.timer_15, R.string.timer_30, R.string.timer_60, R.string.timer_90, R.string.timer_cancel,
        )

        // 主题：0 = 跟随系统，1 = 日间，2 = 夜间
        private const val KEY_THEME = "theme"
        private val THEME_ICONS = intArrayOf(R.drawable.ic_theme_auto, R.drawable.ic_theme_day, R.drawable.ic_theme_night)
        private val THEME_NAMES = intArrayOf(R.string.theme_auto, R.string.theme_day, R.string.theme_night)

        private fun prefs(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

        private fun themeMode(context: Context) = prefs(context).getInt(KEY_THEME, 0)

        /** 各页面的 attachBaseContext 用：日间 / 夜间时改写 uiMode，values-night 的颜色随之生效。 */
        fun themed(base: Context): Context {
            // Mode 0 returns the base context untouched, so the system's own night setting
            // applies.
            val mode = themeMode(base)
            if (mode == 0) return base
            val config = Configuration(base.resources.configuration)
            val night = if (mode == 2) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
            // Only the night bits of uiMode are replaced and the other bits are kept. The change
            // goes to a copy, not to base's own configuration.
            config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or night
            return base.createConfigurationContext(config)
        }
    }
}

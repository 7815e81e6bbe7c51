/*
 * Shows saved books below a first "open file" row and returns the user's choice to PlayerActivity
 * as an activity result. A saved book returns straight away with its uri and its saved chapter and
 * sentence. The first row launches the system document picker instead. The picked uri is returned
 * on its own, after an attempt to keep read access. RecentBookAdapter signals the first row by
 * passing null to onPick.
 */
package com.brivovex.txtreader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivovex.txtreader.databinding.ActivityRecentBooksBinding
import com.brivovex.txtreader.databinding.ItemRecentBookBinding

/**
 * 打开书籍：最近读过的书（点一本，连同保存的章节与句子交回播放页），
 * 首行「打开文件…」调起系统文件选择器。
 */
class RecentBooksActivity : Activity() {

    /**
     * Applies the saved day or night mode to this page, as the other pages do.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(PlayerActivity.themed(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityRecentBooksBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        binding.rvBooks.layoutManager = LinearLayoutManager(this)
        // The list is read once, when the page is created.
        binding.rvBooks.adapter = RecentBookAdapter(RecentBooks.load(this)) { entry ->
            if (entry == null) {
                // ACTION_OPEN_DOCUMENT returns a document uri whose read grant can be persisted
                // below.
                val picker = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("text/plain")
                startActivityForResult(picker, REQUEST_PICK)
            } else {
                // This is the position from the last save, so PlayerActivity resumes where reading
                // stopped.
                setResult(
                    RESULT_OK,
                    Intent().setData(Uri.parse(entry.uri))
                        .putExtra(PlayerActivity.EXTRA_CHAPTER, entry.chapterIndex)
                        .putExtra(PlayerActivity.EXTRA_SENTENCE, entry.sentenceIndex),
                )
                finish()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Only the picker's own successful result is handled; a cancel, or a result without a uri,
        // leaves this page open.
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || uri == null) return
        // 留住读权限，下次从最近列表重开时仍能读
        try {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
            // A failure is only logged. The book still opens this time; the grant just is not
            // kept.
            android.util.Log.w("TxtReader", "no persistable permission for $uri", e)
        }
        // There are no chapter or sentence extras here, so PlayerActivity starts at chapter 0,
        // sentence 0.
        setResult(RESULT_OK, Intent().setData(uri))
        finish()
    }

    companion object {
        private const val REQUEST_PICK = 1
    }
}

/** 首行是「打开文件…」（回调 null），其后每本书一行。 */
class RecentBookAdapter(
    private val books: List<RecentBooks.Entry>,
    private val onPick: (RecentBooks.Entry?) -> Unit,
) : RecyclerView.Adapter<RecentBookAdapter.Holder>() {

    class Holder(val binding: ItemRecentBookBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemRecentBookBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * The extra row is the open-file row at position 0, so book i is shown at position i + 1.
     */
    override fun getItemCount() = books.size + 1

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // getOrNull(-1) at position 0 yields null, and null marks the open-file row.
        val entry = books.getOrNull(position - 1)
        with(holder.binding) {
            val context = root.context
            tvBookTitle.text = entry?.title ?: context.getString(R.string.open_file)
            tvBookUri.text = entry?.uri ?: ""
            tvBookProgress.text = entry?.let {
                context.getString(R.string.book_progress_format, it.chapterIndex + 1, it.chapterCount)
            } ?: ""
            // Visibility is set in both branches because holders are reused across the open-file
            // row and book rows.
            val detail = if (entry == null) View.GONE else View.VISIBLE
            tvBookUri.visibility = detail
            tvBookProgress.visibility = detail
            root.setOnClickListener { onPick(entry) }
        }
    }
}

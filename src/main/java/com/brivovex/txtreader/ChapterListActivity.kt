/*
 * Lists the chapter titles handed over by PlayerActivity, colours the current one, and scrolls to
 * it. Tapping a row returns its index under EXTRA_CHAPTER with RESULT_OK. The back button finishes
 * without a result, and PlayerActivity ignores that case, so its position is unchanged.
 */
package com.brivovex.txtreader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivovex.txtreader.databinding.ActivityChapterListBinding
import com.brivovex.txtreader.databinding.ItemChapterBinding

/** 目录：点一章，把章号交回播放页（由它 seekToChapter）。 */
class ChapterListActivity : Activity() {

    /**
     * Wrapping the context before attach applies the saved day or night choice to this page's
     * resources as well.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(PlayerActivity.themed(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityChapterListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Missing titles give an empty list, and a missing current index falls back to the first
        // chapter.
        val titles = intent.getStringArrayExtra(EXTRA_TITLES) ?: emptyArray()
        val current = intent.getIntExtra(EXTRA_CURRENT, 0)
        binding.btnBack.setOnClickListener { finish() }
        binding.rvChapters.layoutManager = LinearLayoutManager(this)
        binding.rvChapters.adapter = ChapterAdapter(titles, current) { index ->
            setResult(RESULT_OK, Intent().putExtra(PlayerActivity.EXTRA_CHAPTER, index))
            finish()
        }
        // This only brings the current row into view; the highlight comes from the adapter.
        binding.rvChapters.scrollToPosition(current)
    }

    companion object {
        const val EXTRA_TITLES = "titles"
        const val EXTRA_CURRENT = "current"
    }
}

/** 每章一行 item_chapter，当前章用强调色。 */
class ChapterAdapter(
    private val titles: Array<String>,
    private val current: Int,
    private val onPick: (Int) -> Unit,
) : RecyclerView.Adapter<ChapterAdapter.Holder>() {

    class Holder(val binding: ItemChapterBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemChapterBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = titles.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val view = holder.binding.tvChapterTitle
        view.text = titles[position]
        // The colour is set in both branches because a recycled row would otherwise keep the
        // accent from the row it showed before.
        view.setTextColor(view.context.getColor(if (position == current) R.color.accent else R.color.text_primary))
        // The position is read when the click happens, not captured at bind time, so the index
        // matches the row as it is currently bound.
        view.setOnClickListener { onPick(holder.bindingAdapterPosition) }
    }
}

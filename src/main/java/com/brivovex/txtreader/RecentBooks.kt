/*
 * Stores per-book reading positions as one JSON string in shared preferences. save rebuilds the
 * whole array on every call: the given entry first, then every loaded entry with a different uri.
 * load parses the array back in that stored order.
 */
package com.brivovex.txtreader

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 最近读过的书：SharedPreferences 里的一个 JSON 数组，最新的在前，每个 uri 一项。 */
object RecentBooks {

    data class Entry(
        val uri: String,
        val title: String,
        val chapterIndex: Int,
        val sentenceIndex: Int,
        val chapterCount: Int,
    )

    private const val PREFS_NAME = "recent_books"
    private const val KEY_BOOKS = "books"

    fun load(context: Context): List<Entry> {
        // With nothing saved, the default "[]" gives an empty list. Each object must carry all
        // five keys, or getString and getInt throw.
        val array = JSONArray(prefs(context).getString(KEY_BOOKS, "[]"))
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            Entry(o.getString("uri"), o.getString("title"), o.getInt("chapter"), o.getInt("sentence"), o.getInt("chapters"))
        }
    }

    /** 记下（或更新）一本书的位置，并把它排到最前。 */
    fun save(context: Context, entry: Entry) {
        val array = JSONArray()
        (listOf(entry) + load(context).filter { it.uri != entry.uri }).forEach {
            array.put(
                JSONObject().put("uri", it.uri).put("title", it.title).put("chapter", it.chapterIndex)
                    .put("sentence", it.sentenceIndex).put("chapters", it.chapterCount),
            )
        }
        // apply writes to disk asynchronously, but a load in the same process sees the new value
        // at once.
        prefs(context).edit().putString(KEY_BOOKS, array.toString()).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}

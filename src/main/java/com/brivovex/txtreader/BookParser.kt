/*
 * Turns raw TXT bytes into a Book. decode picks the charset. parse walks the text line by line: a
 * heading line closes the open chapter and starts a new one, and any other line is split into
 * sentences. The two offset helpers convert between a sentence index and a character count within
 * one chapter. Both helpers count each sentence's full length, which is also how Chapter.charCount
 * is computed, so elapsed time and total time stay consistent.
 */
package com.brivovex.txtreader

import com.brivovex.txtreader.model.Book
import com.brivovex.txtreader.model.Chapter
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset

/**
 * TXT → Book：解码、按章节标题分章、按句切分，以及句子与字数偏移的换算。
 */
object BookParser {

    /** 章节标题行，如「第一章 …」「第12回 …」「第三卷」。 */
    private val HEADING = Regex("第[0-9零〇一二三四五六七八九十百千万两]+[章回节卷集部篇].{0,30}")

    /** 一句：到句末标点（连同其后的引号、括号）或行尾为止。 */
    private val SENTENCE = Regex(".+?(?:[。！？；…]+[”’」』）]*|$)")

    /** UTF-8 解不通时按 GB18030（旧中文 TXT 常用）解码。 */
    fun decode(bytes: ByteArray): String {
        // A strict decoder throws on malformed bytes instead of substituting replacement
        // characters, and that is what lets the GB18030 branch run at all.
        val text = try {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            String(bytes, Charset.forName("GB18030"))
        }
        // A UTF-8 BOM decodes to U+FEFF, which trim does not remove, and HEADING must match the
        // whole line.
        return text.removePrefix("\uFEFF")
    }

    /**
     * 第一个标题之前的文字（或全书没有标题时的全部文字）自成一章，以书名为题。
     * 没有正文的章节不收。
     */
    fun parse(title: String, text: String): Book {
        val chapters = mutableListOf<Chapter>()
        var chapterTitle = title
        var sentences = mutableListOf<String>()
        for (rawLine in text.lines()) {
            val line = rawLine.trim()
            // matches needs the entire trimmed line, so a line that merely starts with 第…章
            // followed by more than 30 characters stays body text.
            if (HEADING.matches(line)) {
                if (sentences.isNotEmpty()) chapters += Chapter(chapterTitle, sentences)
                chapterTitle = line
                sentences = mutableListOf()
            } else {
                // A blank line yields no match, because .+? needs at least one character.
                SENTENCE.findAll(line).map { it.value.trim() }.filterTo(sentences) { it.isNotEmpty() }
            }
        }
        if (sentences.isNotEmpty()) chapters += Chapter(chapterTitle, sentences)
        return Book(title, chapters)
    }

    /** 第 index 句之前的字数。 */
    fun charOffsetOfSentence(sentences: List<String>, index: Int): Int =
        sentences.take(index).sumOf { it.length }

    /** 含有第 offset 个字的句子；超出本章时取首句或末句。 */
    fun sentenceIndexAtCharOffset(sentences: List<String>, offset: Int): Int {
        // end is the exclusive end of sentence i. With lengths 4, 3, 2: offset 3 gives 0, offset 4
        // gives 1, and offset 9 is past the end, so it gives the last index, 2.
        var end = 0
        for ((i, sentence) in sentences.withIndex()) {
            end += sentence.length
            if (offset < end) return i
        }
        return (sentences.size - 1).coerceAtLeast(0)
    }
}

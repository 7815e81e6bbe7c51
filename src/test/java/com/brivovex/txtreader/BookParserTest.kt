/*
 * JVM unit tests for BookParser that need no Android runtime. They cover chapter splitting around
 * headings, sentence splitting, the charset fallback, and the offset helpers at their boundaries.
 */
package com.brivovex.txtreader

import org.junit.Assert.assertEquals
import org.junit.Test

class BookParserTest {

    @Test fun headingsStartChaptersAndTextBeforeThemIsOneChapter() {
        // The text before 第一章 becomes a chapter titled with the book name. 第二章 has only blank
        // lines after it, so it is dropped.
        val book = BookParser.parse("书", "序言一句。\n\n第一章 开端\n正文。\n第12回 再会\n又一句。\n第二章\n\n")
        assertEquals(listOf("书", "第一章 开端", "第12回 再会"), book.chapters.map { it.title })
        assertEquals(listOf(listOf("序言一句。"), listOf("正文。"), listOf("又一句。")), book.chapters.map { it.sentences })
    }

    @Test fun textWithoutHeadingIsOneChapterAndBlankTextNone() {
        // 第一次见面 is not a heading because 次 is not one of the heading characters. lines() also
        // splits on \r\n.
        val book = BookParser.parse("无题", "第一次见面，他笑了。\r\n再见。")
        assertEquals(listOf("无题"), book.chapters.map { it.title })
        assertEquals(2, book.chapters[0].sentences.size)
        // U+3000 counts as whitespace for trim, so text made only of spaces gives no chapter at
        // all.
        assertEquals(0, BookParser.parse("空", " \n\u3000\u3000\n").chapters.size)
    }

    @Test fun sentencesSplitAfterEndMarksAndLineEnds() {
        val sentences = BookParser.parse("书", "\u3000\u3000他说：“走吧。”她问：“去哪？”好！……等等；\n没有句号的一行\n").chapters[0].sentences
        // Closing quotes stay with their sentence, the run 好！…… counts as one sentence end, and a
        // line with no end mark is a whole sentence.
        assertEquals(listOf("他说：“走吧。”", "她问：“去哪？”", "好！……", "等等；", "没有句号的一行"), sentences)
        // Joining the sentences with no separator and parsing again keeps the same total character
        // count.
        assertEquals(sentences.sumOf { it.length }, BookParser.parse("书", sentences.joinToString("")).chapters[0].charCount)
    }

    @Test fun decodesUtf8ElseGb18030() {
        // toByteArray encodes as UTF-8, so this checks that the BOM is stripped after decoding.
        assertEquals("第一章", BookParser.decode("\uFEFF第一章".toByteArray()))
        assertEquals("第一章", BookParser.decode("第一章".toByteArray(charset("GB18030"))))
    }

    @Test fun offsetsAtTheEdges() {
        val sentences = listOf("一二三。", "四五。", "六。")
        assertEquals(0, BookParser.charOffsetOfSentence(sentences, 0))
        // The lengths are 4, 3 and 2, so sentence 2 starts at 7 and index 3, past the end, gives
        // the total, 9.
        assertEquals(7, BookParser.charOffsetOfSentence(sentences, 2))
        assertEquals(9, BookParser.charOffsetOfSentence(sentences, 3))
        // A negative offset maps to the first sentence, the total (9) maps to the last, and an
        // empty list gives 0.
        assertEquals(0, BookParser.sentenceIndexAtCharOffset(sentences, -5))
        assertEquals(0, BookParser.sentenceIndexAtCharOffset(sentences, 3))
        assertEquals(1, BookParser.sentenceIndexAtCharOffset(sentences, 4))
        assertEquals(2, BookParser.sentenceIndexAtCharOffset(sentences, 9))
        assertEquals(0, BookParser.sentenceIndexAtCharOffset(emptyList(), 10))
    }
}

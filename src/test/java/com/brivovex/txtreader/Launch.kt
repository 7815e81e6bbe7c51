/*
 * Opens a real TXT file in PlayerActivity under Robolectric and prints the shown fields; it
 * asserts nothing.
 */
package com.brivovex.txtreader

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start on this host (README): PlayerActivity under Robolectric, handed the TXT file
 * named by -Dbook=... as the system file picker's result; prints what the screen then shows.
 * Not a test (surefire runs it only when asked by name):
 * mvn -q test -Dtest=Launch -Dbook=/path/to/book.txt
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun start() {
        // Without -Dbook, getProperty returns null and error throws IllegalStateException carrying
        // the usage hint.
        val path = System.getProperty("book") ?: error("name a TXT file: -Dbook=/path/to/book.txt")
        val h = PlayerHarness()
        // absoluteFile resolves a relative -Dbook path against the working directory.
        h.open(File(path).absoluteFile)
        with(h.b) {
            println("书名:   ${bookTitle.text}  (${bookProgress.text})")
            println("章节:   ${chapterTitle.text}")
            println("当前句: ${currentParagraph.text}")
            println("时间:   ${timeCurrent.text} / ${timeTotal.text}    定时: ${btnTimerText.text}")
        }
    }
}

package com.brivovex.txtreader.model

/** 一本书：书名 + 章节。 */
data class Book(
    val title: String,
    val chapters: List<Chapter>,
)

/** 一章：标题 + 按句切好的正文。 */
data class Chapter(
    val title: String,
    val sentences: List<String>,
) {
    /** 本章字数，即各句长度之和；时长与进度都按它折算。 */
    val charCount: Int = sentences.sumOf { it.length }
}

/*
 * Holds one quiz question with read-only properties, passable between Android components as a
 * Parcelable.
 */
package com.syvalin.myapplication.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Question(
    val id: Int,                         // 题目唯一编号，如 1001
    val content: String,                 // 题目正文
    val options: List<String>,           // 选项，如 ["A. ...", "B. ..."]
    val correctAnswer: String,           // 正确答案，如 "A" 或 "BC"
    val explanation: String? = null,     // 解析（可选）
    val category: String? = null,        // 分类，如 "现行法规"、"民警执法"
    val pinyinIndex: String = ""         // 拼音索引前缀（如 "u,s,w,"），用于拼音首字母匹配
) : Parcelable

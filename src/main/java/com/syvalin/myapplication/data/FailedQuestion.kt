package com.syvalin.myapplication.data

/**
 * 导入失败题目信息
 */
data class FailedQuestion(
    val rowIndex: Int,          // 行号
    val errorMessage: String,   // 错误原因
    val rawData: Map<String, String> // 原始数据
)

/*
 * Holds a question bank read from a spreadsheet as Compose snapshot state and gives each question
 * a pinyin index built from its content and the M/N parameters. It also keeps a filtered view that
 * follows either a content query or a pinyin query. Loading and exporting run on the IO dispatcher
 * and switch to Main before touching the state lists and flags, so the UI sees each change. A
 * finished load and each update method end by calling filterQuestions, which rebuilds the filtered
 * list from scratch. The exports pass the current bank and M/N to ExcelHelper and report the
 * result through a callback on Main.
 */
package com.syvalin.myapplication.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syvalin.myapplication.data.FailedQuestion
import com.syvalin.myapplication.data.Question
import com.syvalin.myapplication.utils.ExcelHelper
import com.syvalin.myapplication.utils.PinyinUtils
import java.io.IOException
import java.io.OutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 试题数据管理ViewModel
 * 负责加载、管理和过滤考试题目数据
 */
class QuizViewModel(application: Application) : AndroidViewModel(application) {
    // 完整题库数据
    private val _questions = mutableStateListOf<Question>()

    // 内部管理的过滤后题库数据
    private val _filteredQuestions = mutableStateListOf<Question>()

    // 读取失败的题目列表
    private val _failedQuestions = mutableStateListOf<FailedQuestion>()

    // 加载状态
    var isLoading by mutableStateOf(false)
        /**
         * Only loadQuestionsFromExcel changes this: it is set true before the coroutine starts and
         * reset in its finally block, so it also clears after a failure.
         */
        private set

    // 错误消息
    var errorMessage by mutableStateOf<String?>(null)
        /**
         * Cleared at the start of each load and by clearQuestions, and set only when a load
         * throws.
         */
        private set

    // 当前搜索关键词（中文内容搜索）
    var searchQuery by mutableStateOf("")

    // 当前拼音搜索关键词
    var pinyinSearchQuery by mutableStateOf("")

    // 拼音索引参数M
    var mValue by mutableStateOf(3)

    // 拼音索引参数N
    var nValue by mutableStateOf(3)
        
    // 导出进度状态
    var isExporting by mutableStateOf(false)
        
    // 导出进度
    var exportProgress by mutableStateOf(0.0f)

    private val excelHelper = ExcelHelper()

    // 初始化时直接将所有题目添加到过滤后的列表中
    init {
        // _questions is still empty here, so the filtered list first gets real contents from
        // filterQuestions once a load completes.
        _filteredQuestions.addAll(_questions)
    }

    // 公开访问完整题库的方法
    val questions: List<Question>
        get() = _questions

    // 公开访问过滤后题库的方法
    val filteredQuestions: List<Question>
        get() = _filteredQuestions

    // 公开访问失败题目列表的方法
    val failedQuestions: List<FailedQuestion>
        get() = _failedQuestions

    /**
     * 从Excel文件读取题目数据
     */
    fun loadQuestionsFromExcel(context: Context, uri: Uri) {
        // These resets run on the caller's thread before the coroutine launches, so the UI shows
        // loading and drops stale failures at once.
        isLoading = true
        errorMessage = null
        _failedQuestions.clear()

        // mValue and nValue are read when the indexing map runs, so a parameter change made during
        // the read can still affect this batch.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 读取成功的题目和失败的题目
                val (successQuestions, failedQuestions) = excelHelper.readQuestionsFromExcel(context, uri)

                // 计算所有题目的拼音索引
                val questionsWithPinyinIndex = successQuestions.map { question ->
                    question.copy(
                        pinyinIndex = PinyinUtils.getContentPinyinIndex(question.content, mValue, nValue)
                    )
                }

                // 更新主线程的数据
                withContext(Dispatchers.Main) {
                    // Replacing the contents on Main keeps snapshot-state writes on the UI thread,
                    // and the list ends up holding exactly the new batch.
                    _questions.clear()
                    _questions.addAll(questionsWithPinyinIndex)

                    // 记录失败的题目
                    _failedQuestions.clear()
                    _failedQuestions.addAll(failedQuestions)

                    // Re-applies whichever query is active to the new bank.
                    filterQuestions()

                    // 如果有失败的题目，记录失败数量
                    if (failedQuestions.size > 0) {
                        Log.d("QuizViewModel", "Failed to read ${failedQuestions.size} questions")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // If reading or indexing throws, _questions keeps its previous contents and
                    // only this message changes.
                    errorMessage = "读取Excel文件失败: ${e.localizedMessage}"
                }
            } finally {
                withContext(Dispatchers.Main) {
                    isLoading = false
                }
            }
        }
    }

    /**
     * 更新搜索关键词（中文内容搜索）
     */
    fun updateSearchQuery(query: String) {
        searchQuery = query

        // The two queries exclude each other: a non-empty content query clears the pinyin query,
        // while an empty one leaves it alone. For example, pinyin query "ZG" followed by typing
        // "中" leaves only the content query.
        if (query.isNotEmpty()) {
            pinyinSearchQuery = ""
        }

        filterQuestions()
    }

    /**
     * 更新拼音搜索关键词
     */
    fun updatePinyinSearchQuery(query: String) {
        pinyinSearchQuery = query

        if (query.isNotEmpty()) {
            searchQuery = ""
        }

        filterQuestions()
    }

    /**
     * 更新拼音索引参数
     */
    fun updatePinyinParameters(m: Int, n: Int) {
        // Negative values are clamped, for example m = -2 becomes 0. The re-indexing below runs on
        // the calling thread, unlike the indexing done during a load.
        mValue = max(0, m)
        nValue = max(0, n)

        // 当M和N参数更新时，重新计算所有题目的拼音索引
        val updatedQuestions = _questions.map { question ->
            question.copy(
                pinyinIndex = PinyinUtils.getContentPinyinIndex(question.content, mValue, nValue)
            )
        }

        // The copies carry new pinyin indexes, so they replace the old entries and filtering then
        // uses the new M/N.
        _questions.clear()
        _questions.addAll(updatedQuestions)

        // 更新拼音索引后重新过滤题目
        filterQuestions()
    }

    /**
     * 过滤题目，支持中文内容和拼音索引搜索
     */
    private fun filterQuestions() {
        // 清空当前过滤后的列表
        _filteredQuestions.clear()

        // 如果没有搜索条件，添加所有题目
        if (searchQuery.isEmpty() && pinyinSearchQuery.isEmpty()) {
            // With no query, the filtered list holds every question in bank order.
            _filteredQuestions.addAll(_questions)
            return
        }

        // 支持中文内容搜索，用空格分割表示AND关系
        if (searchQuery.isNotEmpty()) {
            // Both the query and the content are lowercased, the query is split on single spaces,
            // and empty pieces are dropped. Every remaining term must occur in the content. For
            // example, "ab cd" matches content holding both "ab" and "cd" anywhere. A query of
            // only spaces leaves no terms, and all() on an empty list is true, so every question
            // matches.
            val searchTerms = searchQuery.lowercase().split(" ").filter { it.isNotBlank() }
            _filteredQuestions.addAll(_questions.filter { question ->
                searchTerms.all { term ->
                    question.content.lowercase().contains(term)
                }
            })
            // Returning here means a content query always takes precedence over a pinyin query.
            return
        }

        // 支持拼音索引搜索，用空格分割表示AND关系
        if (pinyinSearchQuery.isNotEmpty()) {
            // Only the query is uppercased; each term is tested with contains against pinyinIndex
            // as PinyinUtils produced it, and all terms must match.
            val pinyinTerms = pinyinSearchQuery.uppercase().split(" ").filter { it.isNotBlank() }
            _filteredQuestions.addAll(_questions.filter { question ->
                pinyinTerms.all { pinyinTerm ->
                    question.pinyinIndex.contains(pinyinTerm)
                }
            })
        }
    }

    /**
     * 根据ID获取题目
     */
    fun getQuestionById(id: Int): Question? {
        // Searches the full bank, not the filtered view; it returns the first match if ids repeat,
        // or null if none matches.
        return questions.find { it.id == id }
    }

    /**
     * 根据分类获取题目
     */
    fun getQuestionsByCategory(category: String): List<Question> {
        // Uses exact, case-sensitive equality on category, also over the full bank.
        return questions.filter { it.category == category }
    }

    /**
     * 清空题库和所有相关状态
     */
    fun clearQuestions() {
        // Only the lists, the content query and the error are reset; pinyinSearchQuery, M/N and
        // the export flags keep their values.
        _questions.clear()
        _filteredQuestions.clear()
        _failedQuestions.clear()
        searchQuery = ""
        errorMessage = null
    }

    /**
     * 导出题库索引到指定文件
     */
    fun exportQuestionIndex(context: Context, fileName: String, onExportComplete: (String) -> Unit) {
        // On any exception, the error is logged and the callback receives an empty string instead
        // of a file path.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val filePath = excelHelper.exportQuestionIndexToFilePath(context, questions, fileName, mValue, nValue)

                withContext(Dispatchers.Main) {
                    onExportComplete(filePath)
                }
            } catch (e: Exception) {
                Log.e("QuizViewModel", "导出索引时出错: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    onExportComplete("")
                }
            }
        }
    }

    /**
     * 导出题库索引到Excel输出流
     */
    fun exportQuestionIndexWithStream(outputStream: OutputStream, onExportComplete: (Boolean) -> Unit) {
        // Sets the export flags on Main, stops early with false if the bank is empty, and
        // otherwise reports ExcelHelper's boolean result. In every outcome the flags are reset
        // before the callback runs.
        viewModelScope.launch(Dispatchers.IO) {
            // 输出流是否已关闭
            var isStreamClosed = false
            try {
                withContext(Dispatchers.Main) {
                    isExporting = true
                    exportProgress = 0.0f
                }
                
                // 检查题库是否为空
                if (questions.isEmpty()) {
                    Log.e("QuizViewModel", "导出索引失败: 题库为空")
                    withContext(Dispatchers.Main) {
                        isExporting = false
                        onExportComplete(false)
                    }
                    // return@launch still runs the finally block, so the stream is closed even
                    // when nothing was written.
                    return@launch
                }
                
                val success = excelHelper.exportQuestionIndexToExcel(questions, outputStream, mValue, nValue)

                withContext(Dispatchers.Main) {
                    isExporting = false
                    exportProgress = 0.0f
                    onExportComplete(success)
                }
            } catch (e: IOException) {
                // 记录IO异常
                Log.e("QuizViewModel", "导出索引时IO异常: ${e.message}", e)
                // The IOException and SecurityException clauses must come before the general
                // Exception clause, because Kotlin uses the first matching catch. All three act
                // the same and differ only in the log message.
                withContext(Dispatchers.Main) {
                    isExporting = false
                    exportProgress = 0.0f
                    onExportComplete(false)
                }
            } catch (e: SecurityException) {
                // 记录安全异常，如权限问题
                Log.e("QuizViewModel", "导出索引时安全权限异常: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    isExporting = false
                    exportProgress = 0.0f
                    onExportComplete(false)
                }
            } catch (e: Exception) {
                // 记录其他未预期的异常
                Log.e("QuizViewModel", "导出索引时未预期异常: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    isExporting = false
                    exportProgress = 0.0f
                    onExportComplete(false)
                }
            } finally {
                // The callback has already run by this point, so an error while closing is only
                // logged and does not change the reported result. The caller's stream is closed by
                // this method in every outcome.
                if (!isStreamClosed) {
                    try {
                        // 确保输出流总是被关闭，释放资源
                        outputStream.close()
                        Log.d("QuizViewModel", "输出流已成功关闭")
                    } catch (e: Exception) {
                        Log.e("QuizViewModel", "关闭输出流时出错: ${e.message}", e)
                    }
                }
            }
        }
    }
}

/*
 * Tests the view model and the sheet reader directly, without any UI. Loads go through the real
 * loader and are awaited with waitFor. The tests then check filtered ids, both queries, pinyin
 * settings, lookups and export results.
 */
package com.syvalin.myapplication

import android.app.Application
import android.net.Uri
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.syvalin.myapplication.utils.ExcelHelper
import com.syvalin.myapplication.viewmodel.QuizViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuizViewModelTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new test instance per method, so every test starts with a fresh, empty model.
     */
    private val viewModel = QuizViewModel(context)

    private fun load(file: File) {
        viewModel.loadQuestionsFromExcel(context, Uri.fromFile(file))
        waitFor { !viewModel.isLoading }
    }

    private fun read(file: File) = ExcelHelper().readQuestionsFromExcel(context, Uri.fromFile(file))

    private fun shownIds() = viewModel.filteredQuestions.map { it.id }

    @Test
    fun rowsAreAcceptedOrFailedByTheReadingRules() {
        // The data sits on sheet rows 2 to 5. Empty content fails row 2 and an empty answer fails
        // row 4. The two good rows get ids 1 and 2, so ids count accepted questions, not sheet
        // rows.
        val (questions, failed) = read(bank(listOf(
            listOf("", "A"),
            listOf("题一", "A", "A. 甲", "", "C. 丙"),
            listOf("题二", ""),
            listOf("题三", 3)
        )))
        assertEquals(listOf(2 to "题目内容为空", 4 to "正确答案为空"), failed.map { it.rowIndex to it.errorMessage })
        assertEquals("题二", failed[1].rawData["题目内容"])
        assertEquals(listOf(1, 2), questions.map { it.id })
        assertEquals(listOf("A. 甲", "C. 丙"), questions[0].options)
        // The numeric answer cell 3 is read as "3", with no decimal part.
        assertEquals("3", questions[1].correctAnswer)
    }

    @Test
    fun legacyXlsReads() {
        assertEquals(2, read(bank(xls = true)).first.size)
    }

    @Test
    fun searchesNeedEveryWordAndEmptyEachOther() {
        load(bank())
        // The words are combined with AND, so stop and 首都 together match nothing.
        viewModel.updateSearchQuery("stop 首都")
        assertEquals(emptyList<Int>(), shownIds())
        // A query of only spaces counts as empty and shows every question.
        viewModel.updateSearchQuery("   ")
        assertEquals(listOf(1, 2), shownIds())
        // Setting a pinyin query empties the word query. ZHR is the first three initials of
        // question 1.
        viewModel.updatePinyinSearchQuery("ZHR")
        assertEquals("" to listOf(1), viewModel.searchQuery to shownIds())
        // Setting the word query to "" leaves the pinyin query alone. Only non-empty input clears
        // the other query.
        viewModel.updateSearchQuery("")
        assertEquals("ZHR", viewModel.pinyinSearchQuery)
        viewModel.updateSearchQuery("红灯")
        assertEquals("" to listOf(2), viewModel.pinyinSearchQuery to shownIds())
    }

    @Test
    fun negativePinyinParametersClampToZero() {
        load(bank())
        // m of -2 becomes 0, so each index holds only the last hanzi: 里 gives L and 吗 gives M.
        viewModel.updatePinyinParameters(-2, 1)
        assertEquals(0 to 1, viewModel.mValue to viewModel.nValue)
        assertEquals(listOf("L", "M"), viewModel.questions.map { it.pinyinIndex })
    }

    @Test
    fun exportOfAnEmptyBankFails() {
        var result: Boolean? = null
        // Exporting with nothing loaded reports false through the callback and resets the
        // exporting flag.
        viewModel.exportQuestionIndexWithStream(ByteArrayOutputStream()) { result = it }
        waitFor { result != null }
        assertFalse(result!!)
        assertFalse(viewModel.isExporting)
    }

    @Test
    fun exportQuestionIndexWritesIntoDownloads() {
        load(bank())
        // The exported file is named from the given base name plus the current m and n,
        // bank_前2后1.xlsx, in the public Downloads folder.
        viewModel.updatePinyinParameters(2, 1)
        var path: String? = null
        viewModel.exportQuestionIndex(context, "bank") { path = it }
        waitFor { path != null }
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertEquals(File(downloads, "bank_前2后1.xlsx").absolutePath, path)
        assertTrue(File(path!!).length() > 0)
    }

    @Test
    fun lookupsAndClearOnALoadedBank() {
        load(bank())
        assertEquals("交通信号灯红灯表示STOP吗", viewModel.getQuestionById(2)?.content)
        // An id past the last question gives null.
        assertNull(viewModel.getQuestionById(3))
        assertEquals(listOf(1), viewModel.getQuestionsByCategory("地理").map { it.id })
        viewModel.updateSearchQuery("首都")
        // clearQuestions empties all three lists and also resets the word query set just before.
        viewModel.clearQuestions()
        assertEquals(listOf(0, 0, 0), listOf(viewModel.questions.size, viewModel.filteredQuestions.size, viewModel.failedQuestions.size))
        assertEquals("", viewModel.searchQuery)
    }
}

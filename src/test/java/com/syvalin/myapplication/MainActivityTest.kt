/*
 * End-to-end UI tests under Robolectric. Each test starts MainActivity through a compose rule and
 * loads a bank through the real picker flow. It then finds nodes by their visible text,
 * placeholder or content description and asserts on them or on the view model. The tall screen
 * qualifier gives the lazy list room to lay out every card of the small sample bank, so display
 * checks and node counts see the whole list.
 */
package com.syvalin.myapplication

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class MainActivityTest {
    /**
     * The rule launches MainActivity before each test. rule.activity and rule.viewModel both read
     * from that instance.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The text field whose placeholder, label or text contains text. */
    private fun field(text: String) = rule.onNode(hasSetTextAction() and hasText(text, substring = true))

    /**
     * Opens the menu first, then taps the item whose text matches exactly.
     */
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("菜单").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun startShowsMenuSearchFieldsAndEmptyList() {
        rule.onNodeWithContentDescription("菜单").assertIsDisplayed()
        field("搜索题目").assertIsDisplayed()
        field("搜题拼音").assertIsDisplayed()
        // Before any load no card exists, so no 答案： text appears anywhere.
        rule.onAllNodesWithText("答案：", substring = true).assertCountEquals(0)
    }

    @Test
    fun openBankShowsEachAcceptedRowAsACard() {
        val picker = rule.openBank(bank())
        // The picker must be an open-document request whose accepted types include the legacy .xls
        // type.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertTrue(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.contains("application/vnd.ms-excel"))
        rule.onNodeWithText("中华人民共和国的首都是哪里").assertIsDisplayed()
        rule.onNodeWithText("B. 上海").assertIsDisplayed()
        rule.onNodeWithText("答案：A").assertIsDisplayed()
        rule.onNodeWithText("解析：北京是首都").assertIsDisplayed()
        rule.onNodeWithText("分类：地理").assertIsDisplayed()
        rule.onNodeWithText("交通信号灯红灯表示STOP吗").assertIsDisplayed()
        // The sample row without an answer is rejected, so it never becomes a card.
        rule.onAllNodesWithText("没有答案的题目").assertCountEquals(0)
    }

    @Test
    fun unreadableFileShowsErrorAndKeepsTheQuestions() {
        rule.openBank(bank())
        // After one good load, both kinds of broken file are tried in turn. Each failure must show
        // the error and still keep the earlier questions.
        for (zipSignature in listOf(true, false)) {
            rule.openBank(notAWorkbook(zipSignature))
            rule.onNodeWithText("读取Excel文件失败", substring = true).assertIsDisplayed()
            rule.onNodeWithText("中华人民共和国的首都是哪里").assertIsDisplayed()
        }
    }

    @Test
    fun wordSearchKeepsQuestionsWithEveryWordAndClears() {
        rule.openBank(bank())
        field("搜索题目").performTextInput("stop 红灯")
        // Lowercase stop matches STOP, so word matching ignores case. The count text is expected
        // on exactly two nodes.
        rule.onAllNodesWithText("共1道题").assertCountEquals(2)
        rule.onAllNodesWithText("中华人民共和国的首都是哪里").assertCountEquals(0)
        rule.onNodeWithText("交通信号灯红灯表示STOP吗").assertIsDisplayed()
        // Clearing resets the word query to "" and brings back both questions.
        rule.onNodeWithContentDescription("清除搜索").performClick()
        assertEquals("", rule.viewModel.searchQuery)
        rule.onAllNodesWithText("共2道题").assertCountEquals(2)
    }

    @Test
    fun pinyinSearchMatchesInitialsAndEmptiesTheWordField() {
        rule.openBank(bank())
        field("搜索题目").performTextInput("首都")
        // A pinyin query typed after a word query empties the word query. With m and n at 3, 交通信
        // gives JTX, and lowercase jtx still matches.
        field("搜题拼音").performTextInput("jtx")
        assertEquals("", rule.viewModel.searchQuery)
        rule.onAllNodesWithText("中华人民共和国的首都是哪里").assertCountEquals(0)
        rule.onNodeWithText("交通信号灯红灯表示STOP吗").assertIsDisplayed()
        // With only the pinyin query set, 清除搜索 clears that query and every question shows again.
        rule.onNodeWithContentDescription("清除搜索").performClick()
        assertEquals("", rule.viewModel.pinyinSearchQuery)
        rule.onNodeWithText("中华人民共和国的首都是哪里").assertIsDisplayed()
    }

    @Test
    fun pinyinSettingsRebuildTheIndexAndTheShownList() {
        rule.openBank(bank())
        field("搜题拼音").performTextInput("JTX")
        rule.onNodeWithText("交通信号灯红灯表示STOP吗").assertIsDisplayed()
        menu("拼音搜索设置")
        // m becomes 2 and the non-numeric n falls back to 3. The index of 交通信号灯红灯表示STOP吗 then
        // changes from JTXBSM to JT plus BSM (表示吗), i.e. JTBSM.
        field("m ").performTextReplacement("2")
        field("n ").performTextReplacement("x")
        rule.onNodeWithText("确认").performClick()
        assertEquals(2 to 3, rule.viewModel.mValue to rule.viewModel.nValue)
        // The old query JTX no longer matches the rebuilt index, so the card disappears without
        // retyping.
        rule.onAllNodesWithText("交通信号灯红灯表示STOP吗").assertCountEquals(0)
        // The pinyin field is found by its current text, JTX.
        field("JTX").performTextReplacement("JTBSM")
        rule.onNodeWithText("交通信号灯红灯表示STOP吗").assertIsDisplayed()
    }

    @Test
    fun debugInfoListsTheFailedRowsAndCounts() {
        rule.openBank(bank())
        menu("调试信息")
        // Sheet rows 2 and 3 are accepted and row 4 fails. Its raw cells are listed with header
        // names as keys.
        rule.onNodeWithText("题目数量：2").assertIsDisplayed()
        rule.onNodeWithText("失败数量：1").assertIsDisplayed()
        rule.onNodeWithText("第4行：正确答案为空").assertIsDisplayed()
        rule.onNodeWithText("题目内容：没有答案的题目", substring = true).assertIsDisplayed()
        rule.onNodeWithText("关闭").performClick()
        // Closing the dialog removes it, so its count text is gone.
        rule.onAllNodesWithText("失败数量：1").assertCountEquals(0)
    }

    /** Loads the sample bank, presses 导出索引 and answers the save dialog with file; returns the dialog's intent. */
    private fun export(file: File): Intent {
        rule.openBank(bank())
        menu("调试信息")
        rule.onNodeWithText("导出索引").performClick()
        // The save request is answered the same way as the open picker.
        val dialog = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(dialog.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Export always reports through a toast, so waiting for any toast means the write has
        // finished or failed.
        waitFor { ShadowToast.getLatestToast() != null }
        return dialog.intent
    }

    @Test
    fun exportWritesTheIndexToTheChosenFile() {
        val file = File.createTempFile("index", ".xlsx")
        val dialog = export(file)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.action)
        // With the default m and n of 3, the suggested name is 题库索引_前3后3.xlsx.
        assertEquals("题库索引_前3后3.xlsx", dialog.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("导出成功", ShadowToast.getTextOfLatestToast())
        XSSFWorkbook(file).use { workbook ->
            val sheet = workbook.getSheetAt(0)
            // Row 0 is the 索引/题目 header, and row 2 holds question 2. That row's cell joins the
            // content, each option and the answer line with newlines.
            assertEquals("索引", sheet.getRow(0).getCell(0).stringCellValue)
            assertEquals("题目", sheet.getRow(0).getCell(1).stringCellValue)
            assertEquals(2.0, sheet.getRow(2).getCell(0).numericCellValue, 0.0)
            assertEquals("交通信号灯红灯表示STOP吗\nA. 通行\nB. 停车\n答案：B", sheet.getRow(2).getCell(1).stringCellValue)
        }
    }

    @Test
    fun exportToAFileThatCannotBeOpenedTellsTheUser() {
        // A file in a folder that does not exist cannot be opened for writing, so export shows the
        // open-failure message.
        export(File("/no/such/folder/index.xlsx"))
        assertEquals("导出失败：无法打开文件", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun helpTellsTheExcelLayoutAndTheSearches() {
        menu("使用帮助")
        // One help text must describe both the sheet layout and the two searches.
        rule.onNodeWithText("第一行为标题行", substring = true)
            .assertTextContains("选项A至选项F", substring = true)
            .assertTextContains("拼音首字母", substring = true)
        rule.onNodeWithText("关闭").performClick()
        rule.onAllNodesWithText("第一行为标题行", substring = true).assertCountEquals(0)
    }

    @Test
    fun exitFinishesTheActivity() {
        menu("退出")
        // The exit item calls finish(), so the activity is finishing right after the tap.
        assertTrue(rule.activity.isFinishing)
    }
}

/*
 * Builds the single screen and wires every user action to QuizViewModel. Menu and search-bar
 * callbacks call the model's update methods, and each composition reads the model's filtered list,
 * loading flag, error text and failed rows. Files go through two activity-result launchers:
 * opening passes the picked URI to the model's loader, and saving launches a coroutine that writes
 * the index. Whether a dialog is open lives in local remembered state, so the model holds only
 * data.
 */
package com.syvalin.myapplication.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.syvalin.myapplication.ui.components.MenuButton
import com.syvalin.myapplication.ui.components.SearchBar
import com.syvalin.myapplication.viewmodel.QuizViewModel

import kotlinx.coroutines.launch

/**
 * MIME type of .xlsx. It is one of the types the open picker accepts and the type of the document
 * the save dialog creates.
 */
private const val XLSX_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

/**
 * Shown as is in the help dialog. The help test looks for phrases inside it, so rewording those
 * phrases breaks that test.
 */
private const val HELP_TEXT = """打开文件：选择 Excel 题库（.xls 或 .xlsx）。第一行为标题行，从第二行起每行一题，列依次为：题目内容、正确答案、选项A至选项F、解析、分类；题目内容和正确答案必填，缺少的行列入调试信息。

搜索题目：输入文字，空格分隔的几个词须全部出现在题目中，不分大小写。

搜题拼音：输入题目前 m 个和后 n 个汉字的拼音首字母，如“中国”输入 ZG。两个搜索框只用其一，在一个中输入会清空另一个。

拼音搜索设置：填入 m 和 n 后确认，拼音索引随之重建；无效的输入按 3 计。"""

/**
 * The main screen: the menu, the two searches and the questions that match them, with the help,
 * debug-info and file dialogs that the menu opens.
 */
@Composable
fun QuizScreen(viewModel: QuizViewModel, onExit: () -> Unit) {
    // Captured during composition and handed to the loader and to saveFileExport, which open the
    // picked URIs with it.
    val context = LocalContext.current
    // This scope is tied to the composition. An export coroutine launched in it is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // These flags use plain remember, so an open dialog closes when the activity is recreated.
    var showHelp by remember { mutableStateOf(false) }
    var showDebugInfo by remember { mutableStateOf(false) }

    // OpenDocument returns null when the user cancels the picker, so only a real URI reaches the
    // loader. The test helper openBank answers this launcher with a file URI.
    val openFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.loadQuestionsFromExcel(context, uri)
    }
    // Registered here but launched from the debug dialog's 导出索引 button with a suggested name. A
    // cancelled save dialog yields null, and nothing is written.
    val saveFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(XLSX_TYPE)) { uri ->
        if (uri != null) scope.launch { saveFileExport(uri, context, viewModel) }
    }

    // Read once per composition. The same list feeds both the cards and the match count in the
    // search bar, so the two always agree.
    val questions = viewModel.filteredQuestions
    Column(modifier = Modifier.fillMaxSize()) {
        // The pinyin settings start from the current m and n. Confirming calls
        // updatePinyinParameters, which the tests show rebuilds every question's index and the
        // shown list.
        MenuButton(
            onOpenFileClick = { openFileLauncher.launch(arrayOf("application/vnd.ms-excel", XLSX_TYPE)) },
            onHelpClick = { showHelp = true },
            onDebugInfoClick = { showDebugInfo = true },
            onExitClick = onExit,
            initialM = viewModel.mValue,
            initialN = viewModel.nValue,
            onUpdatePinyinParameters = viewModel::updatePinyinParameters
        )
        // Each clear button passes an empty string to the same update method that typing uses. The
        // tests show that typing a non-empty query into one field empties the other inside the
        // model.
        SearchBar(
            query = viewModel.searchQuery,
            onQueryChange = viewModel::updateSearchQuery,
            pinyinQuery = viewModel.pinyinSearchQuery,
            onPinyinQueryChange = viewModel::updatePinyinSearchQuery,
            onClear = { viewModel.updateSearchQuery("") },
            onClearPinyin = { viewModel.updatePinyinSearchQuery("") },
            mValue = viewModel.mValue,
            nValue = viewModel.nValue,
            onUpdatePinyinParameters = viewModel::updatePinyinParameters,
            matchCount = questions.size
        )
        // The spinner is drawn above the list rather than in place of it.
        if (viewModel.isLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally).padding(16.dp))
        }
        // A failed load shows its message here. The list still holds the questions loaded earlier,
        // as the unreadable-file test checks.
        viewModel.errorMessage?.let {
            Text(text = it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Items are addressed by position only, with no stable key. The content-type lookup
            // and the card builder both receive the same list snapshot that gives the item count.
            items(questions.size, contentType = QuizQuestionContentTypeLookup(QuizQuestionNullKey, questions)) { index ->
                QuizQuestionCardContent(questions)(this, index)
            }
        }
    }

    // The help text scrolls inside the dialog, so its long text fits on a small screen.
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            title = { Text("使用帮助") },
            text = { Text(HELP_TEXT, modifier = Modifier.verticalScroll(rememberScrollState())) },
            confirmButton = { TextButton(onClick = { showHelp = false }) { Text("关闭") } }
        )
    }

    if (showDebugInfo) {
        // Failed rows are read only while the dialog is open. The two counts set accepted
        // questions against rejected rows.
        val failed = viewModel.failedQuestions
        // The dismiss slot holds the export action. Its suggested name carries the current m and
        // n, e.g. 题库索引_前3后3.xlsx with both at 3, so changing the settings changes the suggested
        // name.
        AlertDialog(
            onDismissRequest = { showDebugInfo = false },
            title = { Text("调试信息") },
            text = {
                Column {
                    Text("题目数量：${viewModel.questions.size}")
                    Text("失败数量：${failed.size}")
                    // The inner list is capped at 320dp, so many failed rows cannot push the
                    // dialog buttons off screen.
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                        items(failed.size, contentType = QuizItemContentTypeLookup(QuizItemNullKey, failed)) { index ->
                            QuizFailedQuestionContent(failed)(this, index)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showDebugInfo = false }) { Text("关闭") } },
            dismissButton = {
                TextButton(onClick = {
                    saveFileLauncher.launch("题库索引_前${viewModel.mValue}后${viewModel.nValue}.xlsx")
                }) { Text("导出索引") }
            }
        )
    }
}

/*
 * Shared test fixtures. bank() and notAWorkbook() write real files with Apache POI. openBank()
 * drives the app's open-file flow through Robolectric's activity shadow. waitFor() polls until the
 * view model's asynchronous work has landed. A test builds a file first, then loads it through
 * openBank on a compose rule, or through the model directly followed by waitFor.
 */
package com.syvalin.myapplication

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.syvalin.myapplication.viewmodel.QuizViewModel
import java.io.File
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.robolectric.Shadows.shadowOf

/** Two good questions and, on row 4, one without an answer. */
val sampleRows = listOf(
    listOf("中华人民共和国的首都是哪里", "A", "A. 北京", "B. 上海", "", "", "", "", "北京是首都", "地理"),
    listOf("交通信号灯红灯表示STOP吗", "B", "A. 通行", "B. 停车"),
    listOf("没有答案的题目", "")
)

/** Writes a bank as the app reads it: a header row, then a row for each list of cells. */
fun bank(rows: List<List<Any>> = sampleRows, xls: Boolean = false): File {
    // HSSF writes the older .xls format and XSSF writes .xlsx, so one helper covers both readers.
    val workbook = if (xls) HSSFWorkbook() else XSSFWorkbook()
    val sheet = workbook.createSheet()
    (listOf(listOf<Any>("题目内容", "正确答案")) + rows).forEachIndexed { r, cells ->
        val row = sheet.createRow(r)
        // Numbers become numeric cells and everything else becomes string cells, which lets a test
        // check how a numeric answer is read. A short row just has fewer cells, and "" still
        // creates a blank text cell.
        cells.forEachIndexed { c, value ->
            if (value is Number) row.createCell(c).setCellValue(value.toDouble())
            else row.createCell(c).setCellValue(value.toString())
        }
    }
    // A new temp file is created on every call, so tests never share a bank.
    val file = File.createTempFile("bank", if (xls) ".xls" else ".xlsx")
    file.outputStream().use { workbook.write(it) }
    return file
}

/** A file that is no workbook; one that starts with the ZIP signature is read as a broken xlsx. */
fun notAWorkbook(zipSignature: Boolean): File =
    File.createTempFile("bad", ".xlsx").apply { writeText((if (zipSignature) "PK\u0003\u0004" else "") + "no workbook") }

/** Runs the main looper, where the view model hands back its IO work, until done holds. */
fun waitFor(done: () -> Boolean) {
    // The ten-second limit makes a load that never finishes fail with "timed out" instead of
    // hanging the run.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling the main looper runs the results the model has posted there. The short sleep
        // gives the background work time before the next check.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Returns the same QuizViewModel instance that MainActivity's viewModels() delegate holds, because
 * both ask the activity's store for this class.
 */
val <A : ComponentActivity> AndroidComposeTestRule<*, A>.viewModel: QuizViewModel
    get() = ViewModelProvider(activity)[QuizViewModel::class.java]

/** Menu "打开文件", then answers the system picker that it opens with file. Returns the picker's intent. */
fun <A : ComponentActivity> AndroidComposeTestRule<*, A>.openBank(file: File): Intent {
    onNodeWithContentDescription("菜单").performClick()
    onNodeWithText("打开文件").performClick()
    // The menu click starts the picker for a result. Robolectric records that request, and
    // receiveResult answers it with RESULT_OK and the file URI, as if a user had chosen the file.
    val picker = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    // Waits first for the model to finish loading, then for Compose to settle, so callers can
    // assert on the new list at once.
    waitFor { !viewModel.isLoading }
    waitForIdle()
    return picker.intent
}

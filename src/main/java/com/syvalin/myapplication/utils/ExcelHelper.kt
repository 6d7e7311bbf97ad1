/*
 * Reads multiple-choice questions from the first sheet of a spreadsheet opened through a content
 * URI, and writes question lists out as an .xlsx index. readQuestionsFromExcel turns each row
 * after the first into either a Question or a FailedQuestion. It converts every cell through
 * getCellValueAsString, and when automatic format detection throws it falls back to a header-byte
 * check in isXlsxFile. exportQuestionIndexToFilePath opens a file in the public Downloads
 * directory and hands its stream to exportQuestionIndexToExcel, which builds one row per question
 * and reports success as a boolean. The class keeps no state between calls beyond fixed constants,
 * so its methods can be called in any order.
 */
package com.syvalin.myapplication.utils

import android.content.Context
import android.net.Uri
import android.os.Environment

import com.syvalin.myapplication.data.FailedQuestion
import com.syvalin.myapplication.data.Question

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * Excel导入导出辅助类
 * 用于处理题目数据的导入导出
 * 
 * 使用方法：
 * 导入Excel：
 *    val uri = // 从文件选择器获取Uri
 *    val result = ExcelHelper().readQuestionsFromExcel(context, uri)
 *    val questions = result.first  // 成功的题目列表
 *    val failedQuestions = result.second  // 失败的题目列表
 * 
 * Excel文件格式要求：
 * - 第一行为标题行（会被忽略）
 * - 从第二行开始为题目数据
 * - 列顺序：题目内容、正确答案、选项A、选项B、选项C、选项D、选项E、选项F、解析、分类
 * - 必填字段：题目内容、正确答案
 * - 可选字段：选项A-F、解析、分类
 */
class ExcelHelper {
    /**
     * Log tag used by every log call in the class.
     */
    private val TAG = "ExcelHelper"
    
    // 默认参数：前3后3
    private val DEFAULT_M = 3 // 前m个字符
    /**
     * Both values are passed to PinyinUtils.getContentPinyinIndex for every imported row; the
     * export methods take their own m and n as arguments instead.
     */
    private val DEFAULT_N = 3 // 后n个字符

    /**
     * 获取单元格的字符串值
     * @param cell 要读取的单元格
     * @return 返回单元格的字符串值
     */
    private fun getCellValueAsString(cell: Cell?): String {
        // A missing cell, such as a trailing column that was never filled, reads as an empty
        // string, which the import treats like a blank field.
        if (cell == null) return ""
        return when (cell.cellType) {
            CellType.STRING -> cell.stringCellValue
            CellType.NUMERIC -> {
                val value = cell.numericCellValue
                // Whole numbers drop the fractional part a double would print: 5.0 becomes "5",
                // while 2.5 stays "2.5".
                if (value == value.toLong().toDouble()) {
                    value.toLong().toString()
                } else {
                    value.toString()
                }
            }
            CellType.BOOLEAN -> cell.booleanCellValue.toString()
            // Formulas are not evaluated; the result cached in the file is used instead. A string
            // or numeric result is converted like a plain cell, any other result type yields the
            // formula text, and an exception yields an empty string.
            CellType.FORMULA -> {
                try {
                    when (cell.cachedFormulaResultType) {
                        CellType.STRING -> cell.stringCellValue
                        CellType.NUMERIC -> {
                            val value = cell.numericCellValue
                            if (value == value.toLong().toDouble()) {
                                value.toLong().toString()
                            } else {
                                value.toString()
                            }
                        }
                        else -> cell.cellFormula
                    }
                } catch (e: Exception) {
                    ""
                }
            }
            else -> ""
        }
    }

    /**
     * 从Excel文件中读取题目数据
     * @param context 上下文，用于获取ContentResolver
     * @param uri Excel文件的URI
     * @return 返回包含成功题目列表和失败题目列表的Pair
     */
    fun readQuestionsFromExcel(
        context: Context, 
        uri: Uri
    ): Pair<List<Question>, List<FailedQuestion>> {
        // Both lists grow row by row, so the returned Pair keeps the sheet's row order.
        val questions = mutableListOf<Question>()
        val failedQuestions = mutableListOf<FailedQuestion>()
        
        var inputStream: java.io.InputStream? = null
        var workbook: Workbook? = null
        
        try {
            inputStream = context.contentResolver.openInputStream(uri)
            
            // 使用WorkbookFactory自动识别文件格式
            workbook = try {
                WorkbookFactory.create(inputStream)
            } catch (e: Exception) {
                // 如果WorkbookFactory失败，尝试手动判断文件格式
                android.util.Log.w(TAG, "WorkbookFactory自动检测失败，尝试手动判断文件格式: ${e.message}")
                // The first stream may already be partly consumed by the failed attempt. It is
                // closed and the URI is reopened twice: once to read up to eight header bytes, and
                // once to give the chosen workbook class a stream that starts at byte zero.
                inputStream?.close()
                inputStream = context.contentResolver.openInputStream(uri)
                
                // 重新读取文件头来判断格式
                val header = ByteArray(8)
                inputStream?.read(header)
                inputStream?.close()
                
                // 重新打开文件，并使用手动判断的格式
                inputStream = context.contentResolver.openInputStream(uri)
                // Any header without the four ZIP bytes, including a file shorter than four bytes,
                // goes to HSSFWorkbook as an old-format .xls file; if that constructor throws as
                // well, the exception leaves the method.
                if (isXlsxFile(header)) {
                    XSSFWorkbook(inputStream)
                } else {
                    HSSFWorkbook(inputStream)
                }
            }

            // Only the first sheet is read; any other sheets are ignored.
            val sheet = workbook.getSheetAt(0)
            val rowIterator = sheet.iterator()
            
            // 跳过标题行
            if (rowIterator.hasNext()) {
                // The first row the iterator yields is dropped as the header, whatever its row
                // number. The POI iterator returns only rows that exist in the sheet, so fully
                // empty rows produce neither questions nor failures.
                rowIterator.next()
            }

            // Ids count only rows that become questions: if rows 2 and 4 succeed and row 3 fails,
            // they get ids 1 and 2.
            var questionId = 1
            while (rowIterator.hasNext()) {
                val row = rowIterator.next()
                // rowNum is zero-based, so the third spreadsheet line has rowNum 2 and is reported
                // as row 3.
                val rowIndex = row.rowNum + 1 // 从第2行开始（标题行是第1行）
                try {
                    // 读取各列数据
                    val content = getCellValueAsString(row.getCell(0))
                    val correctAnswer = getCellValueAsString(row.getCell(1))
                    // Blank options are dropped from the options list rather than kept as gaps, so
                    // if only A, C and D are filled, C and D become the second and third entries.
                    val optionA = getCellValueAsString(row.getCell(2))
                    val optionB = getCellValueAsString(row.getCell(3))
                    val optionC = getCellValueAsString(row.getCell(4))
                    val optionD = getCellValueAsString(row.getCell(5))
                    val optionE = getCellValueAsString(row.getCell(6))
                    val optionF = getCellValueAsString(row.getCell(7))
                    val explanation = getCellValueAsString(row.getCell(8))
                    // Columns past the tenth are never read. The pinyin index below uses DEFAULT_M
                    // and DEFAULT_N, both 3, and is computed before validation, so even a row with
                    // blank content reaches PinyinUtils.
                    val category = getCellValueAsString(row.getCell(9))
                    
                    // 计算拼音索引
                    val pinyinIndex = PinyinUtils.getContentPinyinIndex(content, DEFAULT_M, DEFAULT_N)

                    // 收集非空选项
                    val options = listOfNotNull(
                        optionA.takeIf { it.isNotBlank() },
                        optionB.takeIf { it.isNotBlank() },
                        optionC.takeIf { it.isNotBlank() },
                        optionD.takeIf { it.isNotBlank() },
                        optionE.takeIf { it.isNotBlank() },
                        optionF.takeIf { it.isNotBlank() }
                    )

                    // 创建原始数据映射
                    val originalData = mapOf<String, String>(
                        "题目内容" to content,
                        "正确答案" to correctAnswer,
                        "选项A" to optionA,
                        "选项B" to optionB,
                        "选项C" to optionC,
                        "选项D" to optionD,
                        "选项E" to optionE,
                        "选项F" to optionF,
                        "解析" to explanation,
                        "分类" to category
                    )
                    
                    // 验证必填字段
                    if (content.isBlank() || correctAnswer.isBlank()) {
                        // Content is checked first, so a row with both fields blank is reported as
                        // having empty content. The raw map keeps every column as read, blanks
                        // included.
                        val reason = when {
                            content.isBlank() -> "题目内容为空"
                            correctAnswer.isBlank() -> "正确答案为空"
                            else -> "题目内容或正确答案为空"
                        }
                        failedQuestions.add(FailedQuestion(
                            rowIndex = rowIndex, 
                            errorMessage = reason, 
                            rawData = originalData
                        ))
                        // Skipping here leaves questionId unchanged, so a rejected row uses up no
                        // id.
                        continue
                    }

                    // Blank explanation and category become null rather than empty strings, while
                    // content and correctAnswer are kept exactly as read, surrounding spaces
                    // included.
                    val question = Question(
                        id = questionId++,
                        content = content,
                        options = options,
                        correctAnswer = correctAnswer,
                        explanation = explanation.takeIf { it.isNotBlank() },
                        category = category.takeIf { it.isNotBlank() },
                        pinyinIndex = pinyinIndex
                    )
                    
                    questions.add(question)
                } catch (e: Exception) {
                    // 即使处理异常，也尝试保留基本数据
                    val errorRowData = try {
                        // Any exception while building a row turns that row into a failure whose
                        // raw data is only the row number and the exception message, and reading
                        // continues with the next row.
                        mapOf<String, String>(
                            "错误行索引" to rowIndex.toString(),
                            "异常信息" to e.message.toString()
                        )
                    } catch (ex: Exception) {
                        mapOf<String, String>("错误行索引" to rowIndex.toString())
                    }
                    
                    failedQuestions.add(FailedQuestion(
                        rowIndex = rowIndex, 
                        errorMessage = "读取错误: ${e.localizedMessage}", 
                        rawData = errorRowData
                    ))
                    
                    android.util.Log.e(TAG, "Error reading row $rowIndex: ${e.message}", e)
                }
            }
            
        } catch (e: IOException) {
            // A file that can't be read is logged and, like every other exception, leaves the
            // method after the finally block runs, so the caller can report it.
            android.util.Log.e(TAG, "Error reading Excel file", e)
            throw e
        } finally {
            // 安全关闭IO资源
            try {
                // This runs whether reading succeeded or threw; a stream or workbook that is still
                // null, as after a failed open, is simply skipped.
                inputStream?.close()
                workbook?.close()
            } catch (e: IOException) {
                android.util.Log.e(TAG, "Error closing resources", e)
            }
        }
        
        android.util.Log.d(TAG, "Read ${questions.size} questions, failed to read ${failedQuestions.size} questions")
        // This return is reached only when no exception escaped, so a file that cannot be opened
        // or parsed ends in an exception rather than an empty pair.
        return Pair(questions, failedQuestions)
    }
    
    /**
     * 导出题目索引到Excel文件流
     * @param questions 题目列表
     * @param outputStream 输出流
     * @param mValue 前m个字符的值
     * @param nValue 后n个字符的值
     * @return 是否导出成功
     */
    fun exportQuestionIndexToExcel(
        questions: List<Question>,
        outputStream: OutputStream,
        mValue: Int,
        nValue: Int
    ): Boolean {
        // Declared outside the try so the finally block can close it on every path.
        var workbook: XSSFWorkbook? = null
        return try {
            // 检查输入参数
            if (questions.isEmpty()) {
                android.util.Log.e(TAG, "导出失败：题目列表为空")
                // Returning here still runs the finally block, where the workbook is null and
                // nothing is closed.
                return false
            }
            
            // 创建Excel工作簿
            workbook = XSSFWorkbook()
            val sheet = workbook.createSheet("题目索引")
            
            // 创建标题行
            val headerRow = sheet.createRow(0)
            headerRow.createCell(0).setCellValue("索引")
            headerRow.createCell(1).setCellValue("题目")
            
            android.util.Log.d(TAG, "开始填充数据，题目数量: ${questions.size}")
            
            // 填充题目数据
            questions.forEachIndexed { index, question ->
                try {
                    // Data rows start under the header, so the question at list position 0 lands
                    // in the second spreadsheet row.
                    val row = sheet.createRow(index + 1)
                    
                    // 第一列：题目索引
                    val indexCell = row.createCell(0)
                    // The id is written as a numeric cell, not as text.
                    indexCell.setCellValue(question.id.toDouble())
                    
                    // 第二列：题目内容（包含选项和答案）
                    val contentBuilder = StringBuilder()
                    // Content, each option and the answer line are joined with newlines in a
                    // single cell: content "Q", options "A. x" and "B. y" and answer "A" give
                    // "Q\nA. x\nB. y\n答案：A".
                    contentBuilder.append(question.content).append("\n")
                    
                    // 添加选项
                    question.options.forEach { option ->
                        contentBuilder.append(option).append("\n")
                    }
                    
                    // 添加答案
                    contentBuilder.append("答案：${question.correctAnswer}")
                    
                    val contentCell = row.createCell(1)
                    contentCell.setCellValue(contentBuilder.toString())
                    
                    // 每处理100个题目记录一次进度
                    if ((index + 1) % 100 == 0) {
                        // With index 99 this logs "100/…", so progress appears once per hundred
                        // questions.
                        android.util.Log.d(TAG, "已处理${index + 1}/${questions.size}个题目")
                    }
                } catch (e: Exception) {
                    // A question that throws here leaves its row partly filled or empty, yet the
                    // export as a whole still counts as successful.
                    android.util.Log.e(TAG, "处理第${index + 1}个题目时出错: ${e.message}", e)
                    // 继续处理下一个题目
                }
            }
            
            // 设置列宽
            try {
                sheet.autoSizeColumn(0)        // 索引列
                // POI measures column width in 1/256 of a character, so 20480 makes the column 80
                // characters wide.
                sheet.setColumnWidth(1, 20480)  // 题目列
            } catch (e: Throwable) {
                // Throwable is caught, so even an Error raised while sizing columns only logs a
                // warning, and the workbook is still written.
                android.util.Log.w(TAG, "设置列宽时出错: ${e.message}", e)
                // 继续执行，不影响导出
            }
            
            // 写入文件
            var success = false
            try {
                android.util.Log.d(TAG, "准备写入输出流")
                workbook.write(outputStream)
                outputStream.flush()
                // success becomes true only after both write and flush finish. An IOException
                // leaves it false, while any other exception falls to the outer handlers, which
                // also return false.
                success = true
                android.util.Log.d(TAG, "导出成功，共导出${questions.size}个题目")
            } catch (e: IOException) {
                android.util.Log.e(TAG, "写入输出流时IO异常: ${e.message}", e)
            }
            
            success
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is not an Exception, so it needs its own catch to turn into a false
            // result.
            android.util.Log.e(TAG, "导出失败：内存不足，可能题目数量过多")
            false
        } catch (e: Exception) {
            android.util.Log.e(TAG, "导出失败：${e.javaClass.simpleName} - ${e.message}", e)
            false
        } finally {
            // 确保工作簿资源释放
            try {
                // The caller keeps ownership of outputStream; only the workbook is closed here.
                workbook?.close()
                android.util.Log.d(TAG, "工作簿已关闭")
            } catch (e: IOException) {
                android.util.Log.e(TAG, "关闭工作簿失败: ${e.message}", e)
            }
        }
    }
    
    /**
     * 导出题目索引到文件路径
     * @param context 上下文
     * @param questions 题目列表
     * @param fileName 题库名称
     * @param mValue 前m个字符的值
     * @param nValue 后n个字符的值
     * @return 导出文件路径，失败返回空字符串
     */
    fun exportQuestionIndexToFilePath(
        context: Context,
        questions: List<Question>,
        fileName: String,
        mValue: Int,
        nValue: Int
    ): String {
        // The name "bank" with m 3 and n 2 gives "bank_前3后2.xlsx".
        val fullFileName = "${fileName}_前${mValue}后${nValue}.xlsx"
        var filePath = ""
        
        return try {
            // Files go to the shared public Downloads directory; if it is missing and cannot be
            // created, an empty string is returned and nothing is written.
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!downloadsDir.exists()) {
                if (!downloadsDir.mkdirs()) {
                    return filePath // 返回空字符串
                }
            }
            
            val file = File(downloadsDir, fullFileName)
            // FileOutputStream replaces any existing file of the same name, and use closes the
            // stream after the export, whether the export returns or throws.
            FileOutputStream(file).use { fos ->
                if (exportQuestionIndexToExcel(questions, fos, mValue, nValue)) {
                    // The path is set only when the export returns true; a false result or any
                    // exception leaves the empty string, which signals failure to the caller.
                    filePath = file.absolutePath
                    android.util.Log.d(TAG, "导出成功：$filePath")
                }
            }
            
            filePath
        } catch (e: Exception) {
            android.util.Log.e(TAG, "导出失败：${e.localizedMessage}", e)
            filePath
        }
    }
    
    /**
     * 获取当前时间字符串，格式为yyyyMMdd_HHmmss
     * @return 时间字符串
     */
    private fun getCurrentTimeString(): String {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // callers.
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        return sdf.format(Date())
    }
    
    /**
     * 判断是否为xlsx文件（基于魔术数字）
     */
    private fun isXlsxFile(fileHeader: ByteArray): Boolean {
        // xlsx文件以ZIP格式存储，魔术数字为50 4B 03 04
        return fileHeader.size >= 4 && 
               fileHeader[0].toInt() == 0x50 && 
               fileHeader[1].toInt() == 0x4B && 
               fileHeader[2].toInt() == 0x03 && 
               fileHeader[3].toInt() == 0x04
    }
}

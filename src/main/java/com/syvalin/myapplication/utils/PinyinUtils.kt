/*
 * Turns Chinese text into uppercase, toneless pinyin initials with pinyin4j, through one output
 * format set up once when the object initializes. getPinyinFirstLetters maps each character in
 * order and keeps non-Han characters unchanged. getContentPinyinIndex drops everything but Han
 * characters and returns the initials of the first m and last n of them without overlap. Both
 * treat only U+4E00–U+9FA5 as Han and use the first reading of a character with several readings.
 */
package com.syvalin.myapplication.utils

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination

object PinyinUtils {
    private val pinyinFormat: HanyuPinyinOutputFormat = HanyuPinyinOutputFormat()

    /**
     * 初始化静态拼音输出格式
     */
    init {
        pinyinFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE)   // 输出大写
        pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE) // 不带声调
    }

    /**
     * 获取汉字字符串的首字母
     * @param text 输入的汉字字符串（如“五维”“苹果”）
     * @return 拼接后的首字母字符串（如“WW”“PG”）
     */
    fun getPinyinFirstLetters(text: String): String {
        // Blank input, including whitespace only, yields an empty string rather than the
        // whitespace itself.
        if (text.isBlank()) return ""

        val builder = StringBuilder()
        for (c in text.toCharArray()) {
            val charStr = c.toString()
            // 判断是否为汉字
            if (charStr.matches(Regex("[\\u4E00-\\u9FA5]"))) {
                try {
                    // 转换拼音并取首字母
                    val pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c, pinyinFormat)
                    // A null or empty reading array appends nothing, so the result can be shorter
                    // than the input.
                    if (pinyinArray?.isNotEmpty() == true) {
                        builder.append(pinyinArray[0][0]) // 取首个字符为首字母
                    }
                } catch (e: BadHanyuPinyinOutputFormatCombination) {
                    e.printStackTrace()
                }
            } else {
                // 非汉字保留原字符（如英文、符号）
                builder.append(c)
            }
        }
        return builder.toString()

    }

    /**
     * 获取拼音索引
     * @param text 内容文本
     * @param m 前m个汉字
     * @param n 后n个汉字
     * @return 前m个和后n个汉字的拼音首字母
     */
    fun getContentPinyinIndex(text: String, m: Int, n: Int): String {
        // 边界情况
        if (text.isBlank() || (m <= 0 && n <= 0)) return ""

        // 过滤出所有汉字
        val hanziContent = text.filter { it.toString().matches(Regex("[\\u4E00-\\u9FA5]")) }

        val hanziLength = hanziContent.length
        val resultBuilder = StringBuilder()

        // 提取前m个汉字并转换拼音
        if (m > 0) {
            // minOf caps the front range when there are fewer than m Han characters.
            val frontEnd = minOf(m, hanziLength)
            for (i in 0 until frontEnd) {
                val char = hanziContent[i]
                try {
                    val pinyinArray = PinyinHelper.toHanyuPinyinStringArray(char, pinyinFormat)
                    if (pinyinArray?.isNotEmpty() == true) {
                        resultBuilder.append(pinyinArray[0][0]) // 取首字母
                    }
                } catch (e: BadHanyuPinyinOutputFormatCombination) {
                    e.printStackTrace()
                }
            }
        }

        // 提取后n个汉字并转换拼音（避免与前m个重叠）
        if (n > 0 && hanziLength > m) {
            // With 5 Han characters and m=2, n=2, backStart=max(3,2)=3, so indices 0,1 then 3,4
            // are used. With n=4, backStart=max(1,2)=2, so the front characters are not added
            // twice.
            val backStart = maxOf(hanziLength - n, m) // 确保后n个不与前m个重叠
            for (i in backStart until hanziLength) {
                val char = hanziContent[i]
                try {
                    val pinyinArray = PinyinHelper.toHanyuPinyinStringArray(char, pinyinFormat)
                    if (pinyinArray?.isNotEmpty() == true) {
                        resultBuilder.append(pinyinArray[0][0]) // 取首字母
                    }
                } catch (e: BadHanyuPinyinOutputFormatCombination) {
                    e.printStackTrace()
                }
            }
        }

        return resultBuilder.toString()
    }
}

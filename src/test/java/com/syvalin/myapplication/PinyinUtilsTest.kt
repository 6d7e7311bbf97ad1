/*
 * Plain JVM tests of PinyinUtils. One checks how mixed text turns into initials. The other checks
 * how the search index takes the first m and last n hanzi.
 */
package com.syvalin.myapplication

import com.syvalin.myapplication.utils.PinyinUtils
import org.junit.Assert.assertEquals
import org.junit.Test

class PinyinUtilsTest {
    @Test
    fun firstLettersConvertHanziAndKeepTheRest() {
        // Hanzi become uppercase initials, while Latin letters and the inner space pass through
        // unchanged. An input of only spaces gives "".
        assertEquals("ZGabc R", PinyinUtils.getPinyinFirstLetters("中国abc 人"))
        // A polyphonic character takes its first listed reading: 长 is ZHANG before CHANG.
        assertEquals("Z", PinyinUtils.getPinyinFirstLetters("长"))
        assertEquals("", PinyinUtils.getPinyinFirstLetters("  "))
    }

    @Test
    fun indexTakesTheFirstMAndLastNHanziWithoutOverlap() {
        // The text holds seven hanzi, 中华人民 and 共和国. Punctuation and spaces never reach the index.
        val text = "中华人民, 共和国!"
        // With m and n at 3, ZHR comes from the front and GHG from the back.
        assertEquals("ZHRGHG", PinyinUtils.getContentPinyinIndex(text, 3, 3))
        // When m plus n reaches past seven, each hanzi is taken once: 5 and 4 give ZHRMGHG with no
        // repeats.
        assertEquals("ZHRMGHG", PinyinUtils.getContentPinyinIndex(text, 5, 4))
        assertEquals("ZHRMGHG", PinyinUtils.getContentPinyinIndex(text, 10, 3))
        assertEquals("ZHRMGHG", PinyinUtils.getContentPinyinIndex(text, 2, 10))
        // With m at 0 only the last n hanzi count, so 和国 gives HG.
        assertEquals("HG", PinyinUtils.getContentPinyinIndex(text, 0, 2))
        assertEquals("", PinyinUtils.getContentPinyinIndex(text, 0, 0))
    }
}

/*
 * Renders two stacked single-line search fields, one bound to the question query and one to the
 * pinyin query, with both strings held by the caller. Each field sends edits to its own change
 * callback and clears through its own clear callback, so the fields only change when the caller
 * passes the new values back in. Both fields show the same caller-supplied match count rather than
 * a count per field.
 */
package com.syvalin.myapplication.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The modifier parameter applies only to the outer Column; each text field builds its own
 * full-width, padded modifier.
 */
@Composable
fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    pinyinQuery: String,
    onPinyinQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    onClearPinyin: () -> Unit,
    mValue: Int,
    nValue: Int,
    onUpdatePinyinParameters: (Int, Int) -> Unit,
    matchCount: Int = 0,
    modifier: Modifier = Modifier
) {
    // Stacks the question field above the pinyin field, aligned to the start edge.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
    ) {
        // Every keystroke goes straight to onQueryChange with no trimming or filtering, so any
        // normalisation is left to the caller.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            singleLine = true,
            placeholder = { Text("搜索题目") },
            trailingIcon = {
                if (matchCount > 0) {
                    // The count row appears only when matchCount is positive: with matchCount 3 it
                    // shows "共3道题", followed by a clear button if the query is non-empty; with 0
                    // the label is hidden entirely.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "共${matchCount}道题",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 0.dp),
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The clear button depends only on this field's own text, so the count can
                        // show while the button stays hidden.
                        if (query.isNotEmpty()) {
                            IconButton(onClick = onClear) {
                                Icon(
                                    Icons.Default.Clear,
                                    contentDescription = "清除搜索"
                                )
                            }
                        }
                    }
                } else if (query.isNotEmpty()) {
                    // With no matches but some typed text, only the clear button is shown; with an
                    // empty query and no matches there is no trailing content at all.
                    IconButton(onClick = onClear) {
                        Icon(
                            Icons.Default.Clear,
                            contentDescription = "清除搜索"
                        )
                    }
                }
            },
        )
        // Mirrors the first field but binds pinyinQuery, onPinyinQueryChange and onClearPinyin, so
        // clearing one field never touches the other.
        OutlinedTextField(
            value = pinyinQuery,
            onValueChange = onPinyinQueryChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            singleLine = true,
            placeholder = { Text("搜题拼音") },
            trailingIcon = {
                if (matchCount > 0) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "共${matchCount}道题",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 0.dp),
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Again keyed on this field's own text, not on the question query.
                        if (pinyinQuery.isNotEmpty()) {
                            IconButton(onClick = onClearPinyin) {
                                Icon(
                                    Icons.Default.Clear,
                                    contentDescription = "清除搜索"
                                )
                            }
                        }
                    }
                } else if (pinyinQuery.isNotEmpty()) {
                    // The no-match fallback for the pinyin field, mirroring the question field's
                    // branch.
                    IconButton(onClick = onClearPinyin) {
                        Icon(
                            Icons.Default.Clear,
                            contentDescription = "清除搜索"
                        )
                    }
                }
            },
        )
    }
}

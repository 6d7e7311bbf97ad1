/*
 * Draws a menu icon that opens a dropdown of five actions. Four of them close the dropdown and
 * invoke the matching callback. The pinyin settings entry instead closes it and opens a second
 * dropdown with two text fields for the m and n parameters, which are kept as local strings. Only
 * that dropdown's confirm button parses the strings and hands the two integers to
 * onUpdatePinyinParameters. All visibility and text state lives in remembered variables inside
 * this composable, so the caller learns nothing until confirm is pressed.
 */
package com.syvalin.myapplication.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * initialM and initialN only seed the text fields; the callback receives whatever the user
 * confirms, which may differ from both.
 */
@Composable
fun MenuButton(
    onOpenFileClick: () -> Unit,
    onHelpClick: () -> Unit,
    onDebugInfoClick: () -> Unit,
    onExitClick: () -> Unit,
    initialM: Int = 3, // 初始 m 参数
    initialN: Int = 3, // 初始 n 参数
    onUpdatePinyinParameters: (Int, Int) -> Unit // 确认后的回调
) {
    // Drives the main dropdown: the icon button sets it, and every item and the dismiss handler
    // clear it.
    var expanded by remember { mutableStateOf(false) }
    var showPinyinSettings by remember { mutableStateOf(false) } // 控制拼音设置菜单的显示

    // 使用独立的状态变量存储输入值，而非直接绑定到父传入的value
    var mValue by remember { mutableStateOf(initialM.toString()) }
    // Like mValue, this uses remember without a key, so if the caller later passes a different
    // initial value the field keeps its old text for as long as this composable stays in the
    // composition.
    var nValue by remember { mutableStateOf(initialN.toString()) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        // This button only opens the menu; closing is left to the items and to onDismissRequest.
        IconButton(
            onClick = { expanded = true },
            modifier = Modifier.padding(8.dp)
        ) {
            Icon(Icons.Default.Menu, contentDescription = "菜单")
        }

        // onDismissRequest covers taps outside the menu and the back press. The settings dropdown
        // below is a sibling in the same Column and shows only once the pinyin item has swapped
        // expanded for showPinyinSettings.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier
        ) {
            DropdownMenuItem(
                text = { Text("打开文件") },
                onClick = {
                    expanded = false
                    onOpenFileClick()
                },
                leadingIcon = { Icon(Icons.Default.FolderOpen, contentDescription = null) }
            )

            DropdownMenuItem(
                text = { Text("使用帮助") },
                onClick = {
                    expanded = false
                    onHelpClick()
                },
                leadingIcon = { Icon(Icons.Default.Help, contentDescription = null) }
            )

            // 拼音搜索参数设置入口
            DropdownMenuItem(
                text = { Text("拼音搜索设置") },
                onClick = {
                    expanded = false
                    showPinyinSettings = true // 显示拼音设置子菜单
                },
                leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) }
            )

            DropdownMenuItem(
                text = { Text("调试信息") },
                onClick = {
                    expanded = false
                    onDebugInfoClick()
                },
                leadingIcon = { Icon(Icons.Default.BugReport, contentDescription = null) }
            )

            DropdownMenuItem(
                text = { Text("退出") },
                onClick = {
                    expanded = false
                    onExitClick()
                },
                leadingIcon = { Icon(Icons.Default.ExitToApp, contentDescription = null) }
            )
        }

        // 拼音搜索参数设置子菜单
        DropdownMenu(
            expanded = showPinyinSettings,
            onDismissRequest = { showPinyinSettings = false },
            modifier = Modifier
                .width(300.dp)
                .padding(16.dp)
        ) {
            // Both fields accept any text here; nothing is validated until confirm.
            Column(modifier = Modifier.fillMaxWidth()) {
                Text("拼音搜索参数设置", modifier = Modifier.padding(bottom = 16.dp))
                // 输入 m 参数
                OutlinedTextField(
                    value = mValue,
                    onValueChange = { newValue: String ->
                        mValue = newValue
                    },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    label = { Text("m 每个拼音保留的候选词数") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )

                // 输入 n 参数
                OutlinedTextField(
                    value = nValue,
                    onValueChange = { newValue ->
                        nValue = newValue
                    },
                    label = { Text("n 最终返回的候选汉字个数") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )

                // 取消与确认按钮
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel only hides the menu and sends nothing. The strings in mValue and
                    // nValue stay as typed, so unconfirmed edits reappear the next time the
                    // settings open.
                    Button(
                        onClick = { showPinyinSettings = false },
                        modifier = Modifier.padding(end = 8.dp)
                    ) {
                        Text("取消")
                    }

                    // Any text that isn't a valid Int falls back to 3, independently of initialM.
                    // An empty field, "2a" or "99999999999" (beyond Int range) each give 3, so
                    // with initialM = 5, clearing the m field confirms (3, n). Negative input such
                    // as "-1" parses and is passed on unchanged. KeyboardType.Number only requests
                    // a numeric keyboard and doesn't filter what is typed or pasted.
                    Button(
                        onClick = {
                            // 转换输入值为 Int，默认 3（无效输入时）
                            val mInt = mValue.toIntOrNull() ?: 3
                            val nInt = nValue.toIntOrNull() ?: 3
                            // 触发回调更新参数
                            onUpdatePinyinParameters(mInt, nInt)
                            // 关闭子菜单
                            showPinyinSettings = false
                        }
                    ) {
                        Text("确认")
                    }
                }
            }
        }
    }
}

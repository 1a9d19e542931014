/*
 * Holds the fixed text and icon content for the card detail screen as ready-made composable
 * lambdas, so the screen can pass them straight into slots instead of building them inline. Each
 * lambda's receiver type says where it fits: RowScope ones go in button content, LazyItemScope
 * ones in lazy list items, and plain ones in title, text, icon or placeholder slots.
 */
package com.pelvotra.app.ui.card

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvotra.app.ui.theme.accentDeep
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.secondaryText
import com.pelvotra.app.ui.theme.tertiaryText

/**
 * The entries are vals, not functions, so each lambda is created once and the same instance is
 * passed on every recomposition.
 */
internal object CardDetailScreenComposables {
    /**
     * Accent colour and 14sp set this button text apart from the default-styled cancel texts
     * further down.
     */
    val loginButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "登录",
            color = accentDeep,
            fontSize = 14.sp
        )
    }
    /**
     * The second argument is the content description that screen readers announce; the icon has no
     * visible label.
     */
    val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, "更多", tint = ink)
    }
    val manageRequestText: @Composable () -> Unit = {
        Text("管理这条需求")
    }
    val reportText: @Composable () -> Unit = {
        Text("举报")
    }
    val feedbackButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "去反馈",
            color = accentDeep,
            fontSize = 13.sp
        )
    }
    /**
     * Shown when the interest list is empty; its 14dp vertical padding is smaller than the 18dp
     * used for the empty-comment text.
     */
    val emptyInterestsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "还没有人表达意向，把需求转发出去试试",
            modifier = Modifier.padding(vertical = 14.dp),
            color = tertiaryText,
            fontSize = 13.sp
        )
    }
    val emptyCommentText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "还没有评论，来说第一句",
            modifier = Modifier.padding(vertical = 18.dp),
            color = tertiaryText,
            fontSize = 13.sp
        )
    }
    /**
     * Adds 16dp of vertical space as its own lazy list item.
     */
    val commentSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    /**
     * The title, message and delete button below make up the delete-request confirmation; the
     * danger colour marks the destructive action.
     */
    val deleteDemandTitle: @Composable () -> Unit = {
        Text("删除这条需求？")
    }
    val deleteDemandMessage: @Composable () -> Unit = {
        Text("删除后不可恢复，未处理的意向会失效。")
    }
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("删除", color = danger)
    }
    val cancelDialogButton: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    /**
     * Only a title and buttons exist for this dialog; no message val is defined.
     */
    val saveSettingsTitle: @Composable () -> Unit = {
        Text("保存评论区设置？")
    }
    val saveButtonText: @Composable RowScope.() -> Unit = {
        Text("保存", color = accentDeep)
    }
    val cancelSettingsButton: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    val deleteCommentTitle: @Composable () -> Unit = {
        Text("删除这条评论？")
    }
    /**
     * This message only describes who may delete comments; nothing here checks or enforces it.
     */
    val deleteCommentMessage: @Composable () -> Unit = {
        Text("删除后不可恢复。作者可以删除自己需求下的任意评论。")
    }
    val deleteCommentButton: @Composable RowScope.() -> Unit = {
        Text("删除", color = danger)
    }
    val cancelCommentButton: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    /**
     * Reply and delete use 12sp, smaller than the other texts, as compact per-comment actions.
     */
    val replyButtonText: @Composable RowScope.() -> Unit = {
        Text("回复", color = secondaryText, fontSize = 12.sp)
    }
    val commentDeleteText: @Composable RowScope.() -> Unit = {
        Text("删除", color = danger, fontSize = 12.sp)
    }
    val addImageIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, "添加评论图片", tint = ink)
    }
    /**
     * Placeholder for the comment input, in the same tertiary colour as the empty-state texts.
     */
    val commentPlaceholder: @Composable () -> Unit = {
        Text("说点什么…", color = tertiaryText, fontSize = 14.sp)
    }
}

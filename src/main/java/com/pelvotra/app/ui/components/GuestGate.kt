/*
 * Shows a full-screen gate for guests: a lock icon in a bordered rounded box, the caller's title
 * and subtitle, a sign-in button and a fixed hint line. The composable keeps no state; it only
 * passes onLogin to the button as its onClick.
 */
package com.pelvotra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvotra.app.ui.theme.Background
import com.pelvotra.app.ui.theme.Ink
import com.pelvotra.app.ui.theme.Line
import com.pelvotra.app.ui.theme.SecondaryText
import com.pelvotra.app.ui.theme.TertiaryText

/** 游客闸门：锁定图标 + 标题说明 + 登录按钮。 */
@Composable
fun GuestGate(title: String, subtitle: String, onLogin: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(Background).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The column only centres horizontally, so this fixed 120dp gap sets the content's height
        // on screen.
        Spacer(Modifier.height(120.dp))
        // The icon's content description is null, so it is treated as decorative and the texts
        // carry the message.
        Box(
            modifier = Modifier.size(64.dp).border(1.dp, Line, RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Outlined.Lock, null, tint = TertiaryText) }
        Spacer(Modifier.height(18.dp))
        Text(title, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // Centred alignment matters once a long subtitle wraps onto several lines.
        Text(subtitle, color = SecondaryText, fontSize = 13.sp,
            textAlign = TextAlign.Center, lineHeight = 20.sp)
        Spacer(Modifier.height(22.dp))
        // Takes 60% of the width that remains inside the column's 24dp padding.
        PrimaryButton("登录 / 注册", Modifier.fillMaxWidth(0.6f), onClick = onLogin)
        Spacer(Modifier.height(10.dp))
        // Plain text with no click handler.
        Text("先逛逛大厅也可以", color = TertiaryText, fontSize = 12.sp)
    }
}

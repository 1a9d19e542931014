package com.pelvotra.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.pelvotra.app.ui.theme.accentDeep

/**
 * This value is created once and shared by every recomposition.
 */
public object `ComposableSingletons$RegisterScreenKt` {
  internal val `lambda$-1316912076`: @Composable RowScope.() -> Unit = {
    Text("已有账号？登录", color = accentDeep, fontSize = 14.sp)
  }
}

package com.pelvotra.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.pelvotra.app.ui.theme.accentDeep
import com.pelvotra.app.ui.theme.tertiaryText

/**
 * These values are created once and shared by every recomposition.
 */
public object `ComposableSingletons$LoginScreenKt` {
  internal val `lambda$-303564664`: @Composable RowScope.() -> Unit = {
    Text("忘记密码？", color = tertiaryText, fontSize = 13.sp)
  }

  /**
   * The small 11sp size keeps the remove label less prominent than the other text.
   */
  internal val `lambda$132161609`: @Composable RowScope.() -> Unit = {
    Text("移除", color = tertiaryText, fontSize = 11.sp)
  }

  internal val `lambda$1879684607`: @Composable RowScope.() -> Unit = {
    Text("还没有账号？注册", color = accentDeep, fontSize = 14.sp)
  }
}

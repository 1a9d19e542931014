package com.pelvotra.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.secondaryText

/**
 * Each value is built once when this object first loads, so every recomposition gets the same
 * lambda instance.
 */
public object `ComposableSingletons$CaptchaDialogKt` {
  /**
   * The content description lets screen readers announce the close button.
   */
  internal val `lambda$-636569330`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, contentDescription = "关闭", tint = secondaryText)
  }

  internal val `lambda$-78654576`: @Composable RowScope.() -> Unit = {
    Text("换一张", color = secondaryText, fontSize = 13.sp)
  }

  internal val `lambda$1534099971`: @Composable RowScope.() -> Unit = {
    Text("重试", color = ink)
  }

  /**
   * This has the same content as the retry label above but is kept as a separate value.
   */
  internal val `lambda$-1973916185`: @Composable RowScope.() -> Unit = {
    Text("重试", color = ink)
  }
}

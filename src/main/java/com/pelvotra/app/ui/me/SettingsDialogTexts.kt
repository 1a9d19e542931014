/*
 * Holds fixed composable text lambdas for settings dialogs: the RowScope ones fit button content
 * slots, and the plain ones fit title and message slots.
 */
package com.pelvotra.app.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvotra.app.ui.theme.danger

internal object SettingsDialogTexts {
  internal val gotItLabel: @Composable RowScope.() -> Unit = {
    Text("知道了")
  }

  internal val logoutMessage: @Composable () -> Unit = {
    Text("退出后需要重新输入用户名和密码。")
  }

  internal val logoutTitle: @Composable () -> Unit = {
    Text("退出登录？")
  }

  /**
   * Only the confirm label is tinted, using the theme's danger color.
   */
  internal val logoutConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(
      "退出",
      color = danger,
    )
  }

  internal val logoutCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
  }
}

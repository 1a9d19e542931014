package com.pelvotra.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.DeliveryDining
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.SportsBasketball
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pelvotra.app.data.ApiConfig
import com.pelvotra.app.data.Card
import com.pelvotra.app.data.cardStatusLabel
import com.pelvotra.app.data.relativeTime
import com.pelvotra.app.data.sceneMeta
import com.pelvotra.app.data.whenLabel
import com.pelvotra.app.ui.theme.accentDeep
import com.pelvotra.app.ui.theme.accentSoft
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.dangerSurface
import com.pelvotra.app.ui.theme.ink
import com.pelvotra.app.ui.theme.line
import com.pelvotra.app.ui.theme.secondaryText
import com.pelvotra.app.ui.theme.softBackground
import com.pelvotra.app.ui.theme.surfaceWhite
import com.pelvotra.app.ui.theme.tertiaryText
import com.pelvotra.app.ui.theme.warningSurface

val pagePadding: Dp = 20.dp

val fieldShape: Shape = RoundedCornerShape(14.dp)

private val buttonShape = RoundedCornerShape(14.dp)

@Composable
fun AppTopBar(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = ink)
        }
        Text(title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun AvatarBlock(id: Long, nickname: String?, avatarKey: String?, size: Dp, modifier: Modifier = Modifier) {
    val url = ApiConfig.absolute(avatarKey)
    Box(
        modifier.size(size).clip(CircleShape).background(accentSoft),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
        } else {
            Text(
                nickname?.trim()?.firstOrNull()?.toString() ?: "?",
                color = accentDeep,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled && !loading,
        shape = buttonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = accentDeep,
            contentColor = surfaceWhite,
            disabledContainerColor = accentDeep.copy(alpha = 0.4f),
            disabledContentColor = surfaceWhite,
        ),
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(16.dp), color = surfaceWhite, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled,
        shape = buttonShape,
        border = BorderStroke(1.dp, line),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = surfaceWhite,
            contentColor = ink,
            disabledContainerColor = softBackground,
            disabledContentColor = tertiaryText,
        ),
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun RefreshIconButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.Outlined.Refresh, contentDescription = "刷新", tint = secondaryText)
    }
}

@Composable
fun EmptyState(title: String, subtitle: String, actionText: String? = null, onAction: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 56.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.Inbox, contentDescription = null, modifier = Modifier.size(44.dp), tint = tertiaryText)
        Spacer(Modifier.height(14.dp))
        Text(title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(subtitle, color = secondaryText, fontSize = 13.sp, textAlign = TextAlign.Center)
        if (actionText != null && onAction != null) {
            Spacer(Modifier.height(20.dp))
            PrimaryButton(actionText, onClick = onAction)
        }
    }
}

@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 56.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.ErrorOutline, contentDescription = null, modifier = Modifier.size(44.dp), tint = danger)
        Spacer(Modifier.height(14.dp))
        Text(message, color = secondaryText, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        SecondaryButton("重试", onClick = onRetry)
    }
}

@Composable
fun StatusBanner(message: String, isError: Boolean) {
    Text(
        message,
        color = if (isError) danger else ink,
        fontSize = 13.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = pagePadding, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (isError) dangerSurface else warningSurface)
            .padding(horizontal = 12.dp, vertical = 9.dp),
    )
}

@Composable
fun FieldLabel(text: String, required: Boolean = false) {
    Row {
        Text(text, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        if (required) Text(" *", color = danger, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun FilterPill(label: String, active: Boolean, color: Long? = null, onClick: () -> Unit) {
    val activeColor = color?.let { Color(it) } ?: accentDeep
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = if (active) activeColor else surfaceWhite,
        border = if (active) null else BorderStroke(1.dp, line),
    ) {
        Text(
            label,
            color = if (active) surfaceWhite else secondaryText,
            fontSize = 13.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
        )
    }
}

@Composable
fun Segmented(options: List<Pair<String, String>>, selected: String, onChange: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(softBackground).padding(3.dp),
    ) {
        options.forEach { (key, label) ->
            val isSelected = key == selected
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSelected) surfaceWhite else Color.Transparent)
                    .clickable { onChange(key) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (isSelected) ink else secondaryText,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

@Composable
fun SkeletonBar(width: Dp, height: Dp) {
    Box(Modifier.size(width, height).clip(RoundedCornerShape(6.dp)).background(line))
}

fun sceneIcon(key: String?): ImageVector = when (key) {
    "study" -> Icons.Outlined.School
    "sport" -> Icons.Outlined.SportsBasketball
    "meal" -> Icons.Outlined.Restaurant
    "car" -> Icons.Outlined.DirectionsCar
    "interest" -> Icons.Outlined.Palette
    "help" -> Icons.Outlined.VolunteerActivism
    "errand" -> Icons.Outlined.DeliveryDining
    "friend" -> Icons.Outlined.Group
    else -> Icons.Outlined.MoreHoriz
}

@Composable
fun SceneChip(scene: String?) {
    val meta = sceneMeta(scene)
    Row(
        Modifier.clip(CircleShape).background(Color(meta.light)).padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(sceneIcon(meta.key), contentDescription = null, modifier = Modifier.size(13.dp), tint = Color(meta.color))
        Spacer(Modifier.width(3.dp))
        Text(meta.label, color = Color(meta.color), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun NeedCard(card: Card, onOpenUser: (Long) -> Unit = {}, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(surfaceWhite)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SceneChip(card.scene)
            if (card.status != 1) {
                Spacer(Modifier.width(6.dp))
                Text(cardStatusLabel(card.status, card.statusLabel), color = secondaryText, fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            Text(relativeTime(card.createdAt), color = tertiaryText, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(card.title ?: "", color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (!card.description.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(card.description, color = secondaryText, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        val images = card.images.orEmpty()
        if (images.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            ImageGrid(images, compact = true, onClick = { onClick() })
        }
        Spacer(Modifier.height(8.dp))
        val whenText = card.whenText?.takeIf { it.isNotBlank() } ?: whenLabel(card.whenType).takeIf { it.isNotBlank() }
        Text(
            listOfNotNull(whenText, card.placeName?.takeIf { it.isNotBlank() }, "${card.acceptedCount}/${card.headcount} 人").joinToString(" · "),
            color = tertiaryText,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        val tags = card.tags.orEmpty()
        if (tags.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                tags.take(4).forEach { tag ->
                    Text(
                        "#$tag",
                        color = secondaryText,
                        fontSize = 11.sp,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(softBackground).padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            val authorId = card.authorId
            val authorName = card.authorName?.takeIf { it.isNotBlank() } ?: "匿名"
            Row(
                if (authorId != null) Modifier.clip(CircleShape).clickable { onOpenUser(authorId) } else Modifier,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AvatarBlock(authorId ?: 0L, authorName, card.authorAvatar, 22.dp)
                Spacer(Modifier.width(6.dp))
                Text(authorName, color = secondaryText, fontSize = 12.sp, maxLines = 1)
            }
            Spacer(Modifier.weight(1f))
            if (card.commentCount > 0) {
                Text("评论 ${card.commentCount}", color = tertiaryText, fontSize = 12.sp)
            }
        }
    }
}

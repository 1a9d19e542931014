/*
 * Draws image thumbnails in three ways: a tappable gallery of remote URLs, an editable grid of
 * picked or uploaded images, and a small status label for those images. ImageGrid chooses its
 * layout from the image count and the compact flag. It draws a capped strip, a single wide banner,
 * or rows of square cells, and it reports taps by position. UploadedImageGrid lays items out three
 * per row, reports remove taps by position and shows an add tile while there is room. Badge draws
 * the status label that UploadedImageGrid pins to each cell's bottom-left corner.
 */
package com.pelvotra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pelvotra.app.data.ApiConfig
import com.pelvotra.app.ui.theme.accentDeep
import com.pelvotra.app.ui.theme.danger
import com.pelvotra.app.ui.theme.line
import com.pelvotra.app.ui.theme.secondaryText
import com.pelvotra.app.ui.theme.softBackground

/**
 * Every index passed to onClick is a position in images. Only a prefix is drawn, so the index
 * never passes the cap. For example, with 12 images in non-compact mode, 9 cells are drawn, the
 * ninth shows "+3", and tapping it passes 8.
 */
@Composable
fun ImageGrid(
    images: List<String>,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onClick: (Int) -> Unit = {}
) {
    // An empty list draws nothing at all, so even the caller's modifier takes no space.
    if (images.isEmpty()) return
    // The cap fixes extra. For example, compact mode with 5 images shows 3, so extra is 2.
    val max = if (compact) 3 else 9
    val shown = images.take(max)
    val extra = images.size - shown.size

    if (compact) {
        // 每次仅显示三张图片，多出数量放在第三张上
        Row(
            modifier = modifier.fillMaxWidth().height(if (shown.size == 1) 120.dp else 104.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // take keeps the leading images, so i is the image's position in both shown and
            // images.
            shown.forEachIndexed { i, url ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(10.dp))
                        .background(line)
                        .clickable { onClick(i) },
                    contentAlignment = Alignment.TopStart
                ) {
                    AsyncImage(
                        model = ApiConfig.absolute(url),
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop
                    )
                    // The overlay appears only when images were dropped. With exactly 3 images,
                    // extra is 0 and the third cell stays plain.
                    if (i == shown.lastIndex && extra > 0) {
                        Box(Modifier.matchParentSize().background(Color.Black.copy(0.45f)), contentAlignment = Alignment.Center) {
                            Text("+$extra", color = Color.White, fontSize = 18.sp)
                        }
                    }
                }
            }
        }
        return
    }

    // This branch is reached only in non-compact mode with exactly one image. It puts the caller's
    // modifier on a fixed 220dp banner instead of a square cell.
    if (shown.size == 1 && !compact) {
        AsyncImage(
            model = ApiConfig.absolute(shown.first()),
            contentDescription = null,
            modifier = modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(14.dp))
                .clickable { onClick(0) },
            contentScale = ContentScale.Crop
        )
        return
    }

    // perRow is the number of cells per line. Two images go two to a line, and 3 to 9 images go
    // three to a line.
    val perRow = if (shown.size == 2) 2 else 3
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // chunked splits the shown images into rows. For example, 5 images with perRow 3 become
        // the rows [0,1,2] and [3,4].
        shown.chunked(perRow).forEachIndexed { rowIndex, rowItems ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                rowItems.forEachIndexed { i, url ->
                    val index = rowIndex * perRow + i
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(line)
                            .clickable { onClick(index) },
                        contentAlignment = Alignment.TopStart
                    ) {
                        AsyncImage(
                            model = ApiConfig.absolute(url),
                            contentDescription = null,
                            modifier = Modifier.matchParentSize(),
                            contentScale = ContentScale.Crop
                        )
                        // With 9 images shown, the overlay lands on index 8, the last cell of the
                        // third row.
                        if (index == shown.lastIndex && extra > 0) {
                            Box(Modifier.matchParentSize().background(Color.Black.copy(0.45f)), contentAlignment = Alignment.Center) {
                                Text("+$extra", color = Color.White, fontSize = 20.sp)
                            }
                        }
                    }
                }
                // Weighted spacers pad a short final row, so its cells keep the same width as
                // cells in full rows. For example, 5 images leave one spacer in the second row.
                // Without it, the two remaining cells would split the row between them and grow
                // larger.
                repeat(perRow - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Every item is drawn here, whatever maxCount is; maxCount only decides whether the add tile
 * appears.
 */
@Composable
fun UploadedImageGrid(
    items: List<UploadedImage>,
    maxCount: Int,
    onAdd: () -> Unit,
    onRemove: (Int) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        items.chunked(3).forEachIndexed { rowIndex, rowItems ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                rowItems.forEachIndexed { i, image ->
                    val index = rowIndex * 3 + i
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(line),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // If an item has neither a url nor a localUri, its cell stays a plain
                        // square, but it still gets the remove button and any badge.
                        if (image.url != null || image.localUri != null) {
                            AsyncImage(
                                model = image.localUri ?: ApiConfig.absolute(image.url),
                                contentDescription = null,
                                modifier = Modifier.matchParentSize(),
                                contentScale = ContentScale.Crop
                            )
                        }
                        // The remove button is declared after the image, so it is drawn on top of
                        // it. The cell itself has no click handler; only this button reacts to
                        // taps.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(5.dp)
                                .size(20.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color.Black.copy(0.6f))
                                .clickable { onRemove(index) },
                            contentAlignment = Alignment.Center
                        ) { Text("×", color = Color.White, fontSize = 12.sp) }
                        when {
                            // The branches are checked in order, so uploading wins over status. An
                            // uploading item with status 2 shows only the first label. Status
                            // values other than 0 and 2 show no badge.
                            image.uploading -> Badge(this, "上传中", accentDeep)
                            image.status == 0 -> Badge(this, "审核中", accentDeep)
                            image.status == 2 -> Badge(this, "未通过", danger)
                        }
                    }
                }
                // This pads short rows the same way ImageGrid does, with a fixed three columns.
                repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // The add tile is a fixed 96dp square on its own line below the grid. It disappears once
        // items.size reaches maxCount, and it never shows if maxCount is zero or less.
        if (items.size < maxCount) {
            Box(
                modifier = Modifier
                    .width(96.dp)
                    .height(96.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(softBackground)
                    .clickable(onClick = onAdd),
                contentAlignment = Alignment.Center
            ) { Text("＋", color = secondaryText, fontSize = 26.sp) }
        }
    }
}

/**
 * align exists only inside a BoxScope, so the caller passes its own scope and with(scope) brings
 * align into reach. The first padding sets the label's margin from the cell edge. The padding
 * after background is inner space around the text.
 */
@Composable
private fun Badge(scope: BoxScope, text: String, color: Color) {
    with(scope) {
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(5.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(color.copy(alpha = 0.9f))
                .padding(horizontal = 5.dp, vertical = 2.dp)
        ) { Text(text, color = Color.White, fontSize = 9.sp) }
    }
}

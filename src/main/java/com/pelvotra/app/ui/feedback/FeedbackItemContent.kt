package com.pelvotra.app.ui.feedback

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelvotra.app.data.Feedback

@Composable
internal fun LazyItemScope.FeedbackItemContent(
    items: List<Feedback>,
    index: Int,
    previewIndex: MutableState<Int>,
    previewImages: MutableState<List<String>>,
) {
    val feedback = items[index]
    // Keyed on the feedback, so the callback is rebuilt when a different item occupies this index
    // instead of previewing stale images.
    val onPreview: (Int) -> Unit = remember(feedback) {
        { imageIndex ->
            previewIndex.value = imageIndex
            // Null images become an empty list.
            previewImages.value = feedback.images.orEmpty()
        }
    }
    FeedbackCard(feedback, onPreview)
}

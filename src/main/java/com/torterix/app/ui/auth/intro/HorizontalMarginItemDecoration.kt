package com.torterix.app.ui.auth.intro

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts the given dimension's pixel size to the left and right of each page.
 */
class HorizontalMarginItemDecoration(context: Context, @DimenRes horizontalMargin: Int) :
    RecyclerView.ItemDecoration() {
    private val margin = context.resources.getDimensionPixelSize(horizontalMargin)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.right = margin
        outRect.left = margin
    }
}

/*
 * Reserves height pixels under every row through the item offsets. onDraw, which runs before the
 * rows are drawn, paints that gap between the list's left and right padding.
 */
package com.melderia.myradio.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * A line of the given height and colour below each row.
 */
class DividerItemDecoration(private val height: Int, color: Int) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { this.color = color }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, height)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            // A child's bottom is where its gap begins; for example, a row ending at 120 with
            // height 2 is filled from 120 to 122.
            val bottom = parent.getChildAt(i).bottom.toFloat()
            canvas.drawRect(parent.paddingLeft.toFloat(), bottom,
                    (parent.width - parent.paddingRight).toFloat(), bottom + height, paint)
        }
    }
}

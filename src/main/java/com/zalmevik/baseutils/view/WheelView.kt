/*
 * Draws a list of strings as a vertical wheel of five rows, whose middle row holds the selection.
 * One float, position, drives everything. Drag gestures move it by pixels over item height, and
 * onDraw places every item relative to it. On release settle() animates it to the nearest whole
 * item and reports that index through onSelected. Text fades with distance from the middle row,
 * and the middle item takes the center color.
 */
package com.zalmevik.baseutils.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A vertical wheel of text items: dragging scrolls it and it settles on the item in the middle
 * row (selectedIndex), between two divider lines; an optional label follows the middle item.
 */
open class WheelView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var items: List<String> = emptyList()
    /**
     * Center alignment lets drawText take the view's horizontal center as x.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dividerPaint = Paint().apply { strokeWidth = dp(1f) }
    private var outerColor = Color.GRAY
    private var centerColor = Color.BLACK
    private var textPadding = dp(10f)
    private var labelPadding = dp(5f)
    private var label = ""
    private var labelCenterOnly = true
    /** Scroll position in items (1.5 = halfway between items 1 and 2). */
    private var position = 0f
    /**
     * Y of the last touch, so each move adds only the distance since the previous event.
     */
    private var lastY = 0f
    private var animator: ValueAnimator? = null

    init {
        setTextSize(18f)
        setLabelTextSize(14f)
        labelPaint.color = Color.BLUE
        dividerPaint.color = Color.LTGRAY
    }

    private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)
    private fun sp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)
    /**
     * Row height in pixels: a text size of 54 px plus 2 x 30 px padding gives 114 px.
     */
    private val itemHeight get() = paint.textSize + textPadding * 2

    /**
     * Rounds and clamps position: 1.4 selects 1, 1.6 selects 2 and -0.5 selects 0.
     */
    var selectedIndex: Int
        get() = if (items.isEmpty()) 0 else position.roundToInt().coerceIn(0, items.size - 1)
        set(value) {
            // Cancels a running settle animation, which would otherwise overwrite the new
            // position.
            animator?.cancel()
            // With no items the upper bound -1 is raised to 0, so the position becomes 0.
            position = value.coerceIn(0, (items.size - 1).coerceAtLeast(0)).toFloat()
            invalidate()
        }

    fun setItems(list: List<String>) {
        // Copied, so later changes to the caller's list do not reach the wheel.
        items = ArrayList(list)
        selectedIndex = 0
        requestLayout()
    }

    fun getItems(): List<String> = items

    fun setLabel(label: String, centerOnly: Boolean) {
        this.label = label
        labelCenterOnly = centerOnly
        invalidate()
    }

    fun setTextSize(size: Float) {
        paint.textSize = sp(size)
        requestLayout()
    }

    fun setTextColor(outer: Int, center: Int) {
        outerColor = outer
        centerColor = center
        invalidate()
    }

    fun setTextPadding(padding: Int) {
        textPadding = dp(padding.toFloat())
        requestLayout()
    }

    fun setLabelTextSize(size: Float) { labelPaint.textSize = sp(size); invalidate() }
    fun setLabelTextColor(color: Int) { labelPaint.color = color; invalidate() }
    fun setLabelPadding(padding: Int) { labelPadding = dp(padding.toFloat()); invalidate() }
    fun setDividerColor(color: Int) { dividerPaint.color = color; invalidate() }

    /** Called when the wheel settles on an item. */
    protected open fun onSelected(index: Int) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Always five rows high plus padding, whatever the number of items; the width follows the
        // parent's spec.
        val height = (itemHeight * VISIBLE_ROWS).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val h = itemHeight
        // Top of the middle row, which lies between the two divider lines.
        val centerTop = (height - h) / 2
        canvas.drawLine(0f, centerTop, width.toFloat(), centerTop, dividerPaint)
        canvas.drawLine(0f, centerTop + h, width.toFloat(), centerTop + h, dividerPaint)
        val cx = width / 2f
        // Item i is drawn (i - position) rows from the middle, so at position 2.5 item 3 sits half
        // a row below it.
        items.forEachIndexed { i, text ->
            val top = centerTop + (i - position) * h
            // Items wholly above or below the view are not drawn.
            if (top + h < 0 || top > height) return@forEachIndexed
            val distance = abs(top - centerTop) / h
            paint.color = if (distance < 0.5f) centerColor else outerColor
            // VISIBLE_ROWS / 2 + 1 is 3 by integer division, so alpha drops by a third per row.
            // Distance 0 gives 255, 1 gives 170 and 2 gives 85, and the floor of 40 keeps far rows
            // faint but visible.
            paint.alpha = (255 * (1f - distance / (VISIBLE_ROWS / 2 + 1))).toInt().coerceIn(40, 255)
            // ascent is negative, so subtracting half of descent + ascent puts the text's vertical
            // middle on the row's middle.
            val baseline = top + h / 2 - (paint.descent() + paint.ascent()) / 2
            canvas.drawText(text, cx, baseline, paint)
            if (label.isNotEmpty() && (!labelCenterOnly || distance < 0.5f)) {
                // The label starts after the right half of the centered text, plus labelPadding.
                canvas.drawText(label, cx + paint.measureText(text) / 2 + labelPadding, baseline, labelPaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // An empty wheel leaves the touch unhandled.
        if (items.isEmpty()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                animator?.cancel()
                lastY = event.y
                // Stops a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Dragging up increases position: a 250 px move with 100 px rows adds 2.5. The
                // clamp allows half a row past each end, which still rounds to the first or last
                // item.
                position = (position + (lastY - event.y) / itemHeight).coerceIn(-0.5f, items.size - 0.5f)
                lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> settle()
        }
        return true
    }

    private fun settle() {
        val index = selectedIndex
        animator = ValueAnimator.ofFloat(position, index.toFloat()).apply {
            // Animation length in milliseconds.
            duration = 150
            addUpdateListener { position = it.animatedValue as Float; invalidate() }
            start()
        }
        // Reported at once with the rounded index, before the animation ends.
        onSelected(index)
    }

    private companion object {
        const val VISIBLE_ROWS = 5
    }
}

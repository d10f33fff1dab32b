/*
 * Test helpers that act on screens the way a person does: they read the visible text, find list
 * rows by their text, tap only controls that can be tapped, confirm the latest dialog, read the
 * latest toast and start a pull-to-refresh. Each action ends with idle(), so the main looper has
 * run its results before the caller asserts.
 */
package com.zalmevik.device.manage

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalmevik.device.R
import com.zalmevik.hismartinternational.activity.MainActivity
import com.zalmevik.idle
import com.zalmevik.idleFor
import com.zalmevik.next
import com.zalmevik.start
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Helpers of the device management, share and room tests: what a person sees and taps. */
internal fun texts(view: View): List<String> = when {
    // Views that are not visible, and everything inside them, give no text, so row matching only
    // sees what is on screen.
    view.visibility != View.VISIBLE -> emptyList()
    // Blank labels are dropped, so an empty field never matches a search.
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

internal fun RecyclerView.rows(): List<View> {
    idleFor(100)
    // The window of a screen under another one gets no layout pass in Robolectric: lay the list out.
    if (isLayoutRequested) {
        // The list is measured and laid out at its current size and position, so rows attach
        // without any change to the list's bounds.
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
    }
    // Only the attached children are returned, which means the rows that are laid out now, not
    // every item in the adapter.
    return (0 until childCount).map { getChildAt(it) }
}
internal fun RecyclerView.names(id: Int): List<String> = rows().mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }
/**
 * This picks the first row whose text contains the given string, so "Mine 1" would also match
 * "Mine 10"; first throws when no row matches.
 */
internal fun RecyclerView.row(text: String): View = rows().first { row -> texts(row).any { it.contains(text) } }

/** A tap as a person makes it: only an enabled, shown view answers. */
internal fun tap(view: View) {
    // A disabled or hidden view makes the test fail here, with the view's id in the message,
    // instead of clicking it without effect.
    check(view.isEnabled && view.isShown) { "view ${view.id} can't be tapped" }
    view.performClick()
    idle()
}

internal fun press(view: View) { view.performLongClick(); idle() }
internal fun dialog(): Dialog = ShadowDialog.getLatestDialog()
/**
 * This goes through tap, so a disabled positive button fails the test; it expects the latest
 * dialog to have tv_positive.
 */
internal fun confirm() = tap(dialog().findViewById(R.id.tv_positive))
internal fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** A pull on the list, as the swipe gesture would start it; the answers come at the next idle. */
internal fun startPull(srl: SwipeRefreshLayout) {
    // The listener is private and runs only from a real swipe, so it is read by reflection.
    // Setting refreshing first matches the state a swipe leaves. The listener then runs at once,
    // and its answers arrive at the caller's next idle.
    val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    srl.isRefreshing = true
    (field.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

internal fun pull(srl: SwipeRefreshLayout) {
    startPull(srl)
    idle()
}

/** The main screen, and a screen the "me" page opens from the row with this id. */
internal fun main(): MainActivity = start(MainActivity::class.java).also { idle() }

internal fun fromMe(main: MainActivity, row: Int): Activity {
    tap(main.findViewById(R.id.tv_tab_me))
    tap(main.findViewById(row))
    // The "me" tab is opened first so the row is shown; next(main) returns the screen the row
    // started.
    return next(main).also { idle() }
}

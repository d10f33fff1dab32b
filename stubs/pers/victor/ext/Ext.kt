// Stand-in for the "pers.victor.ext" Kotlin helper library (not served by any registry), written from
// its callers in this project: the application context (Ext.with), the activity list (ActivityMgr),
// the yes/no ternary, view and resource helpers, dp conversion, EditText value, dates, toasts,
// shared preferences and listener wrappers.
package pers.victor.ext

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.reflect.KClass

/**
 * Keeps the application context in Ext.ctx, and through ActivityMgr, registered as lifecycle
 * callbacks, keeps the activities that have been created and not yet destroyed. The resource, dp,
 * toast and preference helpers read Ext.ctx, and inflate reads it only when no parent is given, so
 * Ext.with must run first or the lateinit read throws. A second with call with the same
 * Application returns early, so the callbacks are not registered twice. The yes helpers run their
 * block only when the condition holds. Toasts from other threads are posted to the main looper.
 */
object Ext {
    lateinit var ctx: Application
        private set

    /** Keeps the application context for the helpers below and starts tracking activities. */
    fun with(app: Application) {
        if (this::ctx.isInitialized && ctx === app) return
        ctx = app
        app.registerActivityLifecycleCallbacks(ActivityMgr)
    }

    /** The default preferences file of the app (the one PreferenceManager would use). */
    internal val sp: SharedPreferences
        get() = ctx.getSharedPreferences(ctx.packageName + "_preferences", Context.MODE_PRIVATE)
}

/** The activities that are alive, oldest first. */
object ActivityMgr : Application.ActivityLifecycleCallbacks {
    private val list = mutableListOf<Activity>()

    fun activities(): List<Activity> = list.toList()

    fun finishAll() = activities().forEach { it.finish() }

    fun finish(vararg classes: KClass<*>) =
        activities().filter { a -> classes.any { it.java == a.javaClass } }.forEach { it.finish() }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        list.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        list.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}

/** The result of `cond.yes { a }`: holds a when cond is true; the other branch is given by no/otherwise. */
class TernaryOperator<T>(val bool: Boolean, private val value: T?) {
    @Suppress("UNCHECKED_CAST")
    fun trueValue(): T = value as T

    infix fun no(other: () -> T): T = if (bool) trueValue() else other()
    infix fun otherwise(other: () -> T): T = no(other)
    infix fun otherWise(other: () -> T): T = no(other)
    infix fun otherValue(other: T): T = if (bool) trueValue() else other
}

infix fun <T> Boolean.yes(block: () -> T): TernaryOperator<T> = TernaryOperator(this, if (this) block() else null)
@JvmName("yesIf")
fun <T> yes(condition: Boolean, block: () -> T): TernaryOperator<T> = condition.yes(block)
infix fun <T> TernaryOperator<T>.no(other: () -> T): T = this.no(other)
infix fun <T> TernaryOperator<T>.otherwise(other: () -> T): T = this.otherwise(other)
infix fun <T> TernaryOperator<T>.otherWise(other: () -> T): T = this.otherWise(other)
infix fun <T> TernaryOperator<T>.otherValue(other: T): T = this.otherValue(other)

// Resources
fun findColor(id: Int): Int = ContextCompat.getColor(Ext.ctx, id)
fun findDrawable(id: Int): Drawable? = ContextCompat.getDrawable(Ext.ctx, id)
@JvmName("findColorOf")
fun Int.findColor(): Int = findColor(this)
@JvmName("findDrawableOf")
fun Int.findDrawable(): Drawable? = findDrawable(this)

fun inflate(layoutId: Int, parent: ViewGroup? = null, attachToRoot: Boolean = false): View =
    LayoutInflater.from(parent?.context ?: Ext.ctx).inflate(layoutId, parent, attachToRoot)

// Sizes: dp to px
val Number.dp: Int
    get() = (toFloat() * Ext.ctx.resources.displayMetrics.density + 0.5f).toInt()
fun Int.getDp(): Int = this.dp
fun dp2px(dp: Number): Int = dp.dp

// Views
fun View.visiable() {
    visibility = View.VISIBLE
}

fun View.invisiable() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

fun View.click(block: (View) -> Unit) = setOnClickListener { block(it) }
fun View.longClick(block: (View) -> Boolean) = setOnLongClickListener { block(it) }
operator fun ViewGroup.get(index: Int): View = getChildAt(index)

fun Activity.clearWindowBackground() = window.setBackgroundDrawable(null)
fun Fragment.finish() {
    activity?.finish()
}

// EditText text as a String
var EditText.value: String
    get() = text.toString()
    set(v) = setText(v)
@JvmName("valueOf")
fun EditText.getValue(): String = text.toString()
@JvmName("putValue")
fun EditText.setValue(v: String) = setText(v)

// Dates
fun Long.date(pattern: String = "yyyy-MM-dd HH:mm:ss"): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(this))
@JvmName("dateOf")
fun date(time: Long, pattern: String = "yyyy-MM-dd HH:mm:ss"): String = time.date(pattern)

/** Shows "$this" in a toast (short or long); may be called from any thread. */
fun Any.toast(isShort: Boolean = true) {
    val show = { Toast.makeText(Ext.ctx, "$this", if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show() }
    if (Looper.myLooper() == Looper.getMainLooper()) show() else Handler(Looper.getMainLooper()).post(show)
}

// Shared preferences (the app's default preferences file)
fun spGetString(key: String, default: String = ""): String = Ext.sp.getString(key, default) ?: default
fun spSetString(key: String, value: String) = Ext.sp.edit().putString(key, value).apply()
fun spClearAll() = Ext.sp.edit().clear().apply()

// Listener wrappers
class TextWatcherWrapper : TextWatcher {
    private var beforeBlock: ((CharSequence?, Int, Int, Int) -> Unit)? = null
    private var onBlock: ((CharSequence?, Int, Int, Int) -> Unit)? = null
    private var afterBlock: ((Editable?) -> Unit)? = null

    fun before(block: (CharSequence?, Int, Int, Int) -> Unit) { beforeBlock = block }
    fun on(block: (CharSequence?, Int, Int, Int) -> Unit) { onBlock = block }
    fun after(block: (Editable?) -> Unit) { afterBlock = block }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        beforeBlock?.invoke(s, start, count, after)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        onBlock?.invoke(s, start, before, count)
    }

    override fun afterTextChanged(s: Editable?) {
        afterBlock?.invoke(s)
    }
}

fun TextView.addTextChangedListener(init: TextWatcherWrapper.() -> Unit) =
    addTextChangedListener(TextWatcherWrapper().apply(init))

class PageChangeListenerWrapper : ViewPager.OnPageChangeListener {
    private var scrolledBlock: ((Int, Float, Int) -> Unit)? = null
    private var selectedBlock: ((Int) -> Unit)? = null
    private var stateBlock: ((Int) -> Unit)? = null

    fun onPageScrolled(block: (Int, Float, Int) -> Unit) { scrolledBlock = block }
    fun onPageSelected(block: (Int) -> Unit) { selectedBlock = block }
    fun onPageScrollStateChanged(block: (Int) -> Unit) { stateBlock = block }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        scrolledBlock?.invoke(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        selectedBlock?.invoke(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        stateBlock?.invoke(state)
    }
}

fun ViewPager.addOnPageChangeListener(init: PageChangeListenerWrapper.() -> Unit) =
    addOnPageChangeListener(PageChangeListenerWrapper().apply(init))

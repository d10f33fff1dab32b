/*
 * Base of the app's activities. onCreate builds the content view, optionally stacking the shared
 * title bar above the subclass layout, applies the full-screen and status bar settings, then runs
 * the subclass hooks. attachBaseContext wraps the context in the chosen language before any of
 * this, so inflated layouts and strings follow the language setting. It also owns a loading dialog
 * and the EventBus registration that onDestroy undoes. It keeps a permission request whose
 * callbacks are held until the system answers.
 */
package com.zalmevik.baseutils.base

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.zalmevik.base.R
import com.zalmevik.baseutils.util.MultiLanguageUtil
import com.zalmevik.baseutils.view.TitleBar
import org.greenrobot.eventbus.EventBus

/**
 * Every screen's base: sets the layout of bindLayout() (under the title bar when useTitleBar()),
 * then calls useStatusBar(), initData(), initWidgets() and setListeners() in that order.
 */
abstract class BaseActivity<P : BasePresenter> : AppCompatActivity(), TitleBarHost {

    /**
     * Returns the activity itself, for code written against a Context field.
     */
    val mContext: Context get() = this
    private var bar: TitleBar? = null
    final override val titleBar: TitleBar? get() = bar
    private val loading by lazy { LoadingDialog(this) }
    /**
     * Callbacks of the one outstanding permission request; calling requestPermission again before
     * the answer replaces them.
     */
    private var permissionGranted: (() -> Unit)? = null
    private var permissionDenied: ((String) -> Unit)? = null

    abstract fun bindLayout(): Int
    open fun initData() {}
    abstract fun initWidgets()
    abstract fun setListeners()
    abstract fun onWidgetsClick(v: View)

    open fun useTitleBar(): Boolean = true
    open fun allowFullScreen(): Boolean = false
    /** true lets the layout draw under a transparent status bar. */
    open fun invasionStatusBar(): Boolean = false

    /** Default status bar: white with dark icons. */
    open fun useStatusBar() {
        if (invasionStatusBar()) return
        window.statusBarColor = Color.WHITE
        // OR keeps the flags already set and adds dark status bar icons.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate, so every resource lookup of the screen, lazy fields included, sees
        // the chosen locale.
        super.attachBaseContext(MultiLanguageUtil.attach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (allowFullScreen()) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        if (invasionStatusBar()) {
            // Assigns the flags outright, replacing earlier ones, so the layout extends under the
            // status bar; useStatusBar then returns early.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.statusBarColor = Color.TRANSPARENT
        }
        if (useTitleBar()) {
            // In this vertical layout the bar keeps the height from its own layout file. The
            // content, with height 0 and weight 1, takes all the space below the bar.
            val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            // Inflated against root only to get layout params for it; the view is attached by
            // addView.
            val bar = layoutInflater.inflate(R.layout.base_title_bar, root, false) as TitleBar
            root.addView(bar)
            layoutInflater.inflate(bindLayout(), root, false).let {
                root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            }
            this.bar = bar
            // The bar's left area acts as the back button.
            bar.setLeftClick { onBackPressed() }
            setContentView(root)
        } else {
            setContentView(bindLayout())
        }
        // Here initData runs before initWidgets, while BaseFragment runs it last.
        useStatusBar()
        initData()
        initWidgets()
        setListeners()
    }

    /** A tap on any of these views calls onWidgetsClick. */
    fun click(vararg views: View) {
        views.forEach { it.setOnClickListener { v -> onWidgetsClick(v) } }
    }

    /**
     * Both this and click(vararg) take a View[] on the JVM, so this one needs another JVM name.
     */
    @JvmName("clickAll")
    fun Array<out View>.click() = this@BaseActivity.click(*this)

    var titleBarRight: String
        get() = titleBar?.rightLabel ?: ""
        /**
         * Renamed on the JVM because the setter would clash with
         * TitleBarHost.setTitleBarRight(String).
         */
        @JvmName("setTitleBarRightLabel") set(value) { titleBar?.rightLabel = value }

    fun showLoadingDialog(isCanceled: Boolean = true) = loading.show(isCanceled)

    fun dismissLoadingDialog() = loading.dismiss()

    /** Subscribes this screen to EventBus until it is destroyed. */
    fun registerEventBus() {
        // EventBus throws on a second register of the same object, so the check lets this be
        // called more than once.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    /**
     * Asks for the permissions not yet granted; granted() runs when all are held, denied(message)
     * when one is refused.
     */
    fun requestPermission(perms: Array<String>, granted: () -> Unit, denied: (String) -> Unit) {
        // Only permissions not yet held are asked for. If none are missing, granted() runs at once
        // and nothing is stored.
        val missing = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            granted()
            return
        }
        permissionGranted = granted
        permissionDenied = denied
        ActivityCompat.requestPermissions(this, missing.toTypedArray(), PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Answers to other request codes are left to subclasses.
        if (requestCode != PERMISSION_REQUEST) return
        // getOrNull counts a missing grant result as a refusal. Example: permissions
        // [android.permission.CAMERA] with result [DENIED] give index 0 and the name "CAMERA", and
        // denied() gets the permission_denied text with "CAMERA".
        val refused = permissions.indices.firstOrNull { grantResults.getOrNull(it) != PackageManager.PERMISSION_GRANTED }
        // An empty answer, as the system gives when the request is interrupted, goes to denied
        // with an empty name.
        if (refused == null && permissions.isNotEmpty()) {
            permissionGranted?.invoke()
        } else {
            val name = permissions.getOrNull(refused ?: 0)?.substringAfterLast('.') ?: ""
            permissionDenied?.invoke(getString(R.string.permission_denied, name))
        }
        // Cleared on both branches, so a late or repeated answer runs nothing.
        permissionGranted = null
        permissionDenied = null
    }

    override fun onDestroy() {
        loading.dismiss()
        // Pairs with registerEventBus, so a destroyed screen gets no more events.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    companion object {
        private const val PERMISSION_REQUEST = 0x51
    }
}

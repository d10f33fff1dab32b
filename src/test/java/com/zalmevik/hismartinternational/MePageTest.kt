/*
 * Drives the "me" page of the main screen and the screens it opens. Those cover the profile,
 * password change, account deletion, sign-out, avatar picking and cropping, settings, language,
 * app sharing, version, help and update. Each test signs in a fresh account through mePage and
 * opens screens with openRow, which taps a row and takes the next started activity. It then checks
 * the UI along with saved values such as account, avatar, pushSwitch, temperatureMode,
 * languageType and h5Language, or the account service. Work that ends on another thread is awaited
 * with waitFor, which polls and idles until a condition holds or ten seconds pass.
 */
package com.zalmevik.hismartinternational

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import com.zalmevik.account.activity.ChangePwdActivity
import com.zalmevik.account.activity.LoginActivity
import com.zalmevik.account.activity.PolicyListActivity
import com.zalmevik.account.activity.WebviewActivity
import com.zalmevik.account.confirmDialog
import com.zalmevik.account.tap
import com.zalmevik.account.text
import com.zalmevik.account.toast
import com.zalmevik.account.type
import com.zalmevik.baseutils.util.account
import com.zalmevik.baseutils.util.avatar
import com.zalmevik.baseutils.util.h5Language
import com.zalmevik.baseutils.util.isLogin
import com.zalmevik.baseutils.util.languageType
import com.zalmevik.baseutils.util.pushSwitch
import com.zalmevik.baseutils.util.temperatureMode
import com.zalmevik.device.activity.SelectDeviceTypeActivity
import com.zalmevik.hismartinternational.activity.AppVersionActivity
import com.zalmevik.hismartinternational.activity.CommonProblemsActivity
import com.zalmevik.hismartinternational.activity.HelpActivity
import com.zalmevik.hismartinternational.activity.MainActivity
import com.zalmevik.hismartinternational.activity.MultilingualActivity
import com.zalmevik.hismartinternational.activity.PersonalInfoActivity
import com.zalmevik.hismartinternational.activity.SettingActivity
import com.zalmevik.hismartinternational.activity.ShareAppActivity
import com.zalmevik.hismartinternational.activity.UpDateActivity
import com.zalmevik.hismartsdk.accountService
import com.zalmevik.hismartsdk.aylacloud.HiSmartSdkImpl
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.hiSmartSdk.bean.LocaleCountry
import com.zalmevik.idle
import com.zalmevik.newAccount
import com.zalmevik.next
import com.zalmevik.signIn
import com.zalmevik.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MePageTest {

    /** Signs a new account in and opens the "me" page of the main screen. */
    private fun mePage(name: String = "Tester"): Pair<MainActivity, String> {
        // A new account for each test keeps tests from sharing cloud state.
        val email = newAccount(name = name)
        signIn(email)
        val main = start(MainActivity::class.java)
        idle()
        main.tap(R.id.tv_tab_me)
        return main to email
    }

    private fun <T : Activity> openRow(from: Activity, row: Int): T {
        from.tap(row)
        // T is erased at run time, so a wrong screen type fails where the caller uses the result
        // as T, not at this cast.
        @Suppress("UNCHECKED_CAST")
        return next(from) as T
    }

    private fun signsIn(email: String, password: String): FailureBean? {
        // The result starts as UNKNOWN_ERROR, so a login whose callback never runs does not look
        // like a success; null means the login succeeded.
        var result: FailureBean? = FailureBean.UNKNOWN_ERROR
        accountService.login(email, password) { success { result = null }; failure { result = it } }
        idle()
        return result
    }

    /**
     * This is the app's most recent popup window; the !! fails the test when no popup was shown.
     */
    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!

    @Test
    fun profileShowsAccountAndChangesName() {
        val (main, email) = mePage("Bob")
        assertEquals("Bob", main.text(R.id.tv_me_name))
        val profile = openRow<PersonalInfoActivity>(main, R.id.rl_me_user)
        assertEquals("Bob", profile.text(R.id.tv_username))
        assertEquals(email, profile.text(R.id.tv_email))
        profile.tap(R.id.rl_username)
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        dialog.findViewById<android.widget.EditText>(R.id.et_content).setText("Robert")
        // The rename dialog's confirm saves the name typed into et_content.
        confirmDialog()
        assertEquals("Robert", profile.text(R.id.tv_username))
        // The "me" page shows the new name without being reopened.
        assertEquals("Robert", main.text(R.id.tv_me_name))
        var cloudName = ""
        // The new name must also reach the account in the cloud.
        accountService.getUserInfo { success { cloudName = it.nickName } }
        idle()
        assertEquals("Robert", cloudName)
    }

    @Test
    fun changePasswordSignsOutAndOnlyTheNewOneWorks() {
        val (main, email) = mePage()
        val profile = openRow<PersonalInfoActivity>(main, R.id.rl_me_user)
        val change = openRow<ChangePwdActivity>(profile, R.id.rl_change_old_pwd)
        change.type(R.id.et_used_pwd, "Wrong0000")
        change.type(R.id.et_new_pwd, "NewPassw0rd")
        change.type(R.id.et_confirm_pwd, "NewPassw0rd")
        change.tap(R.id.btn_save)
        // A wrong old password gives error_old_pwd and keeps the screen open; the new-password
        // fields keep their text for the next try.
        assertEquals(change.getString(R.string.error_old_pwd), toast())
        change.type(R.id.et_used_pwd, "Passw0rd1")
        change.tap(R.id.btn_save)
        assertTrue(next(change) is LoginActivity)
        assertFalse(isLogin())
        // After the change the old password is refused and the new one works.
        assertEquals(FailureBean.ACCOUNT_PASSWORD_IS_NOT_CORRECT_ERROR, signsIn(email, "Passw0rd1"))
        assertEquals(null, signsIn(email, "NewPassw0rd"))
    }

    @Test
    fun deleteAccountAfterTwoConfirmations() {
        val (main, email) = mePage()
        val profile = openRow<PersonalInfoActivity>(main, R.id.rl_me_user)
        profile.tap(R.id.rl_delete_account)
        confirmDialog()
        // The first confirmation starts no screen; only the second one deletes the account.
        assertEquals(null, shadowOf(profile).nextStartedActivity)
        confirmDialog()
        assertEquals(profile.getString(R.string.delete_account_success), toast())
        assertTrue(next(profile) is LoginActivity)
        // Deleting the account clears the saved account to an empty string.
        assertEquals("", account)
        assertEquals(FailureBean.ACCOUNT_PASSWORD_IS_NOT_CORRECT_ERROR, signsIn(email, "Passw0rd1"))
    }

    @Test
    fun signOutFromProfileAndFromTheExitPopup() {
        // A var, because main is replaced by a second account's main screen further down.
        var (main, email) = mePage()
        val profile = openRow<PersonalInfoActivity>(main, R.id.rl_me_user)
        profile.tap(R.id.btn_sign_out)
        confirmDialog()
        val login = next(profile) as LoginActivity
        assertFalse(isLogin())
        // The login screen opens with the signed-out e-mail already filled in.
        assertEquals(email, login.text(R.id.et_account))
        // The "me" page's sign-out row asks through ExitPopupWindow.
        main = mePage().first
        main.tap(R.id.rl_me_sign_out)
        assertTrue(popup().isShowing)
        // The popup's content is clicked directly, since it lives outside the activity's views;
        // idle then runs the sign-out.
        popup().contentView.findViewById<View>(R.id.tv_exit).performClick()
        idle()
        assertTrue(next(main) is LoginActivity)
        assertFalse(isLogin())
    }

    @Test
    fun avatarFromAlbumIsCroppedCompressedAndUploaded() {
        val (main, _) = mePage()
        val profile = openRow<PersonalInfoActivity>(main, R.id.rl_me_user)
        profile.tap(R.id.rl_avatar)
        popup().contentView.findViewById<View>(R.id.tv_album).performClick()
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picture = File(profile.cacheDir, "picked.png")
        // A plain 800 by 600 PNG is written with the JVM's image tools and handed back as the
        // album pick.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture)
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val crop = shadowOf(profile).nextStartedActivityForResult
        // UCropActivity crops on its own thread, so finish polls until the activity is finishing
        // before reading its result.
        val cropped = finish(Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get())
        // The crop comes out at 300 by 300, whatever the size of the picked picture.
        assertEquals(300, cropped.second!!.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, 0))
        assertEquals(300, cropped.second!!.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, 0))
        shadowOf(profile).receiveResult(crop.intent, cropped.first, cropped.second)
        // avatar is empty until the cropped picture is saved to a file; the file must then have
        // content.
        waitFor { avatar.isNotEmpty() }
        assertTrue(File(avatar).length() > 0)
        // The "me" page shows the picture at once, not the default head.
        val onMePage = main.findViewById<ImageView>(R.id.iv_me_avatar)
        // Either drawable type is accepted, since the picture may be shown with or without a fade.
        waitFor { onMePage.drawable is TransitionDrawable || onMePage.drawable is BitmapDrawable }
    }

    @Test
    fun cameraPictureGoesToTheCrop() {
        val (main, _) = mePage()
        val profile = openRow<PersonalInfoActivity>(main, R.id.rl_me_user)
        // The permission is granted first, so the camera option starts the capture at once instead
        // of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        profile.tap(R.id.rl_avatar)
        popup().contentView.findViewById<View>(R.id.tv_take_photo).performClick()
        val capture = shadowOf(profile).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        assertNotNull(output)
        // The capture result has no data, because the camera writes to the EXTRA_OUTPUT URI; the
        // crop must then read that same URI.
        shadowOf(profile).receiveResult(capture.intent, Activity.RESULT_OK, null)
        val crop = shadowOf(profile).nextStartedActivityForResult
        assertEquals(output, crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI))
    }

    /** Lets a screen that works on its own thread finish, and gives its result. */
    private fun finish(activity: Activity): Pair<Int, Intent?> {
        waitFor { activity.isFinishing }
        return shadowOf(activity).resultCode to shadowOf(activity).resultIntent
    }

    private fun waitFor(done: () -> Boolean) {
        // The wait polls every 20 ms for up to 10 seconds, idling each time. Because the condition
        // is checked again afterwards, a timeout fails with "timed out".
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        assertTrue("timed out", done())
    }

    @Test
    fun settingsSaveAndOpenTheirScreens() {
        val (main, _) = mePage()
        // A 5000-byte file in the cache makes sure the shown cache size is not 0KB before
        // clearing.
        File(main.cacheDir, "junk.bin").writeBytes(ByteArray(5000))
        val s = openRow<SettingActivity>(main, R.id.rl_me_setting)
        s.tap(R.id.tv_switch_display_setting)
        // One tap turns the push switch off, both in the saved value and in the view's selected
        // state.
        assertFalse(pushSwitch)
        assertFalse(s.findViewById<View>(R.id.tv_switch_display_setting).isSelected)
        // Clearing the cache asks first, then the size drops to zero.
        assertTrue(s.text(R.id.tv_cache_num_setting) != "0KB")
        s.tap(R.id.ll_clear_cache_setting)
        confirmDialog()
        assertEquals("0KB", s.text(R.id.tv_cache_num_setting))
        // Temperature unit: pick °F on the wheel.
        s.tap(R.id.ll_temperature_mode_setting)
        val wheel = popup().contentView.findViewById<View>(R.id.pv_temperature_pop)
        // A down, move and up at x 10 that drags 400 px down the wheel changes its pick;
        // confirming stores 1 as temperatureMode and shows °F.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f).forEach {
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, it.first, 10f, it.second, 0))
        }
        popup().contentView.findViewById<View>(R.id.tv_confirm_temperature_pop).performClick()
        assertEquals(1, temperatureMode)
        assertEquals("°F", s.text(R.id.tv_temperature_mode))
        // The disclaimer: the local page, or in the USA the policy list.
        assertEquals("file:///android_asset/CONDITIONS/$h5Language.html", page(openRow(s, R.id.rl_disclaimer_setting)))
        HiSmartSdkImpl.localeCountry = LocaleCountry.USA
        try {
            val list = openRow<PolicyListActivity>(s, R.id.rl_disclaimer_setting)
            val rows = list.findViewById<RecyclerView>(R.id.rv_policy)
            // The list is laid out by hand so that the view holder at position 0 exists to be
            // clicked.
            rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
            rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            assertEquals("file:///android_asset/policyAndCondition/au.html", page(next(list) as WebviewActivity))
        } finally {
            // The finally puts Europe back even when an assertion above fails.
            HiSmartSdkImpl.localeCountry = LocaleCountry.Europe
        }
        assertTrue(openRow<Activity>(s, R.id.ll_selection_language_setting) is MultilingualActivity)
        assertTrue(openRow<Activity>(s, R.id.rl_share_app) is ShareAppActivity)
        assertTrue(openRow<Activity>(s, R.id.rl_app_version) is AppVersionActivity)
        val types = openRow<Activity>(s, R.id.rl_about_wifi_module)
        assertTrue(types is SelectDeviceTypeActivity)
        // The "from" extra tells the device type screen which screen opened it.
        assertEquals("SettingActivity", types.intent.getStringExtra("from"))
    }

    /**
     * This gives the URL last loaded into the screen's local_webview.
     */
    private fun page(a: Activity) = shadowOf(a.findViewById<android.webkit.WebView>(R.id.local_webview)).lastLoadedUrl

    @Test
    fun languageIsSavedAppliedAndReopensTheMainScreen() {
        val (main, _) = mePage()
        val settings = openRow<SettingActivity>(main, R.id.rl_me_setting)
        val languages = openRow<MultilingualActivity>(settings, R.id.ll_selection_language_setting)
        val list = languages.findViewById<RecyclerView>(R.id.rv_multilingual)
        // A 3000 px high layout attaches every language row. choose lays the list out again after
        // each click, since the click can rebind the rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        fun choose(name: String) {
            (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<android.widget.TextView>(R.id.tv_multilingual_item).text == name }
                .findViewById<View>(R.id.ll_container).performClick()
            list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        }
        val followSystem = languages.getString(R.string.follow_system)
        choose("简体中文")
        // The title's right view saves the choice. The saved type, the default Locale and
        // h5Language all change together.
        languages.findViewById<View>(R.id.base_title_right).performClick()
        assertEquals("zh_cn", languageType)
        assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault())
        assertEquals("zh_cn", h5Language)
        assertTrue(languages.assets.open("CONDITIONS/$h5Language.html").reader().readText().contains("条款和条件"))
        val reopened = shadowOf(languages).nextStartedActivity
        assertEquals(MainActivity::class.java.name, reopened.component!!.className)
        // The main screen is restarted with FLAG_ACTIVITY_CLEAR_TASK, so screens left in the old
        // language are cleared.
        assertTrue(reopened.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // A main screen built from that intent shows its tab label in Chinese.
        assertEquals("我的", start(MainActivity::class.java, reopened).text(R.id.tv_tab_me))
        // "Follow system" saves an empty languageType, and a new main screen shows English again.
        choose(followSystem)
        languages.findViewById<View>(R.id.base_title_right).performClick()
        assertEquals("", languageType)
        val shown = start(MainActivity::class.java)
        assertEquals("Me", shown.text(R.id.tv_tab_me))
        // A rotation leaves the screens open; a new system language closes them, and a Chinese one gives Chinese pages.
        val app = RuntimeEnvironment.getApplication()
        // An orientation change alone does not finish the open screens.
        app.onConfigurationChanged(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertFalse(shown.isFinishing)
        RuntimeEnvironment.setQualifiers("zh-rTW")
        // A change of system language finishes them, and a Traditional Chinese system gives the
        // zh_tw_hk pages.
        app.onConfigurationChanged(Resources.getSystem().configuration)
        assertTrue(shown.isFinishing)
        assertEquals("zh_tw_hk", h5Language)
    }

    @Test
    fun shareAppCopiesStoreLinks() {
        val (main, _) = mePage()
        val share = openRow<ShareAppActivity>(openRow(main, R.id.rl_me_setting), R.id.rl_share_app)
        val clipboard = share.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        share.tap(R.id.btn_android_copy_link)
        // Each copy button puts its store link on the clipboard and shows the matching share text
        // view; the first also shows the copy_link_prompt toast.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("play.google.com"))
        assertEquals(share.getString(R.string.copy_link_prompt), toast())
        assertEquals(View.VISIBLE, share.findViewById<View>(R.id.tv_android_share).visibility)
        share.tap(R.id.btn_apple_copy_link)
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("itunes.apple.com"))
        assertEquals(View.VISIBLE, share.findViewById<View>(R.id.tv_apple_share).visibility)
    }

    @Test
    fun versionHelpProblemsAndUpdateShowTheirContent() {
        val (main, _) = mePage()
        val version = openRow<AppVersionActivity>(openRow(main, R.id.rl_me_setting), R.id.rl_app_version)
        // The version row shows the build's VERSION_NAME after the word "Version".
        assertEquals("Version ${BuildConfig.VERSION_NAME}", version.text(R.id.tv_app_version))
        val help = openRow<Activity>(main, R.id.rl_me_help)
        assertTrue(help is HelpActivity)
        // Each page must contain its own label text somewhere in its window.
        assertTrue(texts(help).contains(help.getString(R.string.label_help_text)))
        val problems = openRow<Activity>(main, R.id.rl_me_problems)
        assertTrue(problems is CommonProblemsActivity)
        assertTrue(texts(problems).contains(problems.getString(R.string.label_common_problems_text)))
        val update = openRow<Activity>(main, R.id.rl_me_update)
        assertTrue(update is UpDateActivity)
        assertTrue(texts(update).contains(update.getString(R.string.label_update)))
    }

    /**
     * Unlike the texts helper in Screens.kt, this walks the whole decor view and keeps the text of
     * hidden views and blank labels too.
     */
    private fun texts(a: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is android.widget.TextView) out.add(v.text.toString())
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(a.window.decorView)
        return out
    }
}

/*
 * Walks the account screens end to end in Robolectric: launch and guide, sign-up through the
 * agreement page, activation and resending its code, failed and locked sign-ins, password reset,
 * policy pages, the e-mail-sent screen and session renewal. The extensions type, tap and text act
 * on views by id. tap runs the main looper so each click's work finishes, and next builds the
 * screen the tap opened. Service state lasts across tests, so each test uses fresh e-mail
 * addresses.
 */
package com.zalmevik.account

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zalmevik.account.activity.AgreementActivity
import com.zalmevik.account.activity.EmailSentActivity
import com.zalmevik.account.activity.ForgetPwdActivity
import com.zalmevik.account.activity.LoginActivity
import com.zalmevik.account.activity.PolicyListActivity
import com.zalmevik.account.activity.ReactivateActivity
import com.zalmevik.account.activity.ReactivateMaiActivity
import com.zalmevik.account.activity.RegisterActivity
import com.zalmevik.account.activity.WebviewActivity
import com.zalmevik.baseutils.util.account
import com.zalmevik.baseutils.util.appVersion
import com.zalmevik.baseutils.util.isLogin
import com.zalmevik.hismartinternational.activity.GuideActivity
import com.zalmevik.hismartinternational.activity.MainActivity
import com.zalmevik.hismartinternational.activity.SplashActivity
import com.zalmevik.hismartsdk.accountService
import com.zalmevik.hismartsdk.aylacloud.HiSmartSdkImpl
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.hiSmartSdk.bean.LocaleCountry
import com.zalmevik.idle
import com.zalmevik.idleFor
import com.zalmevik.mailedCode
import com.zalmevik.newAccount
import com.zalmevik.next
import com.zalmevik.signIn
import com.zalmevik.start
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Types into a field as a person would: it takes the focus first. */
fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).run { requestFocus(); setText(text) }

/**
 * Runs the looper after the click, so callbacks, toasts and started screens are in place before
 * the next check.
 */
fun Activity.tap(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/**
 * Works on any TextView, including EditText, and returns its current text as a String.
 */
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.string(id: Int) = getString(id)

/**
 * Returns the text of the most recent toast, or null when none has been shown.
 */
fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** Confirms the HiSmartDialog on top. */
fun confirmDialog() {
    // The dialog's positive button must have the id tv_positive, or findViewById returns null and
    // the click throws.
    ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_positive).performClick()
    idle()
}

/**
 * Reads the title view that the screens under test share.
 */
fun titleOf(a: Activity) = a.text(R.id.base_title_text)

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    // Fills in both fields of a new LoginActivity and taps sign-in. The screen is returned so the
    // caller can check its toast or the next screen.
    private fun login(email: String, password: String): LoginActivity {
        val login = start(LoginActivity::class.java)
        login.type(R.id.et_account, email)
        login.type(R.id.et_confirm_pwd, password)
        login.tap(R.id.btn_login)
        return login
    }

    @Test
    fun startShowsGuideThenSignInThenSignsInWithSavedAccount() {
        // On a first launch the splash opens the guide without waiting, and skipping the guide
        // leads to sign-in.
        val guide = next(start(SplashActivity::class.java))
        assertTrue(guide is GuideActivity)
        guide.tap(R.id.tv_skip)
        assertTrue(next(guide) is LoginActivity)
        // A later launch goes straight to sign-in after the logo.
        val splash = start(SplashActivity::class.java)
        // A later launch opens its next screen only after a delay, so the clock is moved 600 ms
        // before next.
        idleFor(600)
        assertTrue(next(splash) is LoginActivity)
        // A new version shows the guide again.
        appVersion = 1
        // No wait is needed here: when the guide is due, the splash opens it at once.
        assertTrue(next(start(SplashActivity::class.java)) is GuideActivity)
        // With a saved sign-in it signs in by itself.
        signIn(newAccount())
        val again = start(SplashActivity::class.java)
        idleFor(600)
        // The stored sign-in from signIn takes the splash straight to MainActivity.
        assertTrue(next(again) is MainActivity)
    }

    @Test
    fun signUpThroughAgreementThenActivate() {
        val login = start(LoginActivity::class.java)
        login.tap(R.id.register)
        // Tapping register first opens the agreement page in WebviewActivity, not the form.
        val agreement = next(login) as WebviewActivity
        assertEquals(agreement.getString(R.string.register_agreement_policy, "Hismart Life"), titleOf(agreement))
        // The agreement loads the bundled English policy page from the app's assets.
        assertEquals("file:///android_asset/POLICY/en.html", shadowOf(agreement.findViewById<android.webkit.WebView>(R.id.local_webview)).lastLoadedUrl)
        assertFalse(agreement.findViewById<View>(R.id.btn_agree).isEnabled)
        idleFor(5100)
        // The agree button starts disabled and is enabled once 5100 ms have passed on the looper
        // clock.
        assertTrue(agreement.findViewById<View>(R.id.btn_agree).isEnabled)
        agreement.tap(R.id.btn_agree)
        val register = next(agreement) as RegisterActivity
        // A fresh address, so this sign-up does not clash with accounts made elsewhere in the run.
        val email = "new${System.nanoTime() % 1000000}@example.com"
        register.type(R.id.et_email, "not-an-email")
        register.type(R.id.et_username, "Alice")
        // The format toast appears before any tap: typing the username moves the focus away from
        // the e-mail field, and that triggers the check.
        assertEquals(register.string(R.string.email_format_error), toast())
        register.type(R.id.et_email, email)
        register.type(R.id.et_username, "Alice")
        register.type(R.id.et_pwd, "Passw0rd1")
        register.type(R.id.et_confirm_pwd, "Passw0rd2")
        // Ticks the terms checkbox directly instead of tapping it.
        register.findViewById<android.widget.CheckBox>(R.id.iv_end_user_terms_and_conditions).isChecked = true
        register.tap(R.id.btn_join_in)
        // Mismatched passwords are refused with a toast before anything is sent.
        assertEquals(register.string(R.string.inconsistent_pwd), toast())
        register.type(R.id.et_confirm_pwd, "Passw0rd1")
        register.tap(R.id.btn_join_in)
        // Confirming the dialog shown after sign-up opens the activation screen.
        confirmDialog()
        val activate = next(register) as ReactivateActivity
        // The same e-mail cannot be taken twice.
        register.tap(R.id.btn_join_in)
        assertEquals(register.string(R.string.account_be_taken), toast())
        activate.type(R.id.et_verification_code, "000000")
        activate.tap(R.id.btn_register_verification_code)
        // A code that was not mailed is refused, and the screen stays put.
        assertEquals(activate.string(R.string.verification_code_is_invalid), toast())
        // The real code is the one last logged for this address.
        activate.type(R.id.et_verification_code, mailedCode(email))
        activate.tap(R.id.btn_register_verification_code)
        assertEquals(activate.string(R.string.activated_successfully), toast())
        // Successful activation returns to sign-in, and the new account then reaches MainActivity.
        assertTrue(next(activate) is LoginActivity)
        assertTrue(next(login(email, "Passw0rd1")) is MainActivity)
    }

    @Test
    fun resendActivationCode() {
        val email = "late${System.nanoTime() % 1000000}@example.com"
        // Registers through the service without activating, so the account stays unconfirmed.
        accountService.register(email, "Passw0rd1", "Late", "") {}
        idle()
        // Kept so the test can show that the resend makes it invalid.
        val first = mailedCode(email)
        // Signing in unconfirmed opens the resend screen with the e-mail.
        val login = login(email, "Passw0rd1")
        assertEquals(login.string(R.string.account_not_be_actived), toast())
        val resend = next(login) as ReactivateMaiActivity
        // The resend screen arrives with the address already filled in from the sign-in attempt.
        assertEquals(email, resend.text(R.id.et_enter_email))
        resend.tap(R.id.bt_reactivate)
        assertEquals(resend.string(R.string.to_confirm_mail), toast())
        val activate = next(resend) as ReactivateActivity
        activate.type(R.id.et_verification_code, first)
        activate.tap(R.id.btn_register_verification_code)
        // The code mailed before the resend is no longer accepted.
        assertEquals(activate.string(R.string.verification_code_is_invalid), toast())
        // mailedCode takes the last matching log line, which is the resent code.
        activate.type(R.id.et_verification_code, mailedCode(email))
        activate.tap(R.id.btn_register_verification_code)
        assertTrue(next(login(email, "Passw0rd1")) is MainActivity)
        // A successful sign-in stores the address and marks the user as signed in.
        assertEquals(email, account)
        assertTrue(isLogin())
    }

    @Test
    fun signInFailuresShowTheirMessages() {
        val email = newAccount()
        var login = login("bad-email", "Passw0rd1")
        // A malformed address is reported with the format toast, not the wrong-password one.
        assertEquals(login.string(R.string.email_format_error), toast())
        // btn_delete empties the account field.
        login.tap(R.id.btn_delete)
        assertEquals("", login.text(R.id.et_account))
        login = login(email, "WrongPass1")
        assertEquals(login.string(R.string.account_or_pw_error), toast())
        // A failed sign-in opens no screen.
        assertEquals(null, shadowOf(login).nextStartedActivity)
        // Five wrong passwords lock the account; then even the right one is refused.
        repeat(4) { login(email, "WrongPass1") }
        // One earlier wrong attempt plus the four repeats makes five, so this sixth try is the
        // first with the right password after the lock.
        login = login(email, "Passw0rd1")
        assertEquals(login.string(R.string.account_locked_mark), toast())
        assertEquals(null, shadowOf(login).nextStartedActivity)
    }

    @Test
    fun forgottenPasswordSetsANewOne() {
        val email = newAccount()
        val login = start(LoginActivity::class.java)
        login.tap(R.id.tv_forget_pwd)
        val forget = next(login) as ForgetPwdActivity
        forget.type(R.id.et_email, email)
        // Submitting the address opens the reset screen and logs a mailed code.
        forget.tap(R.id.btn_next)
        val reset = next(forget)
        // text put back (as after a rotation) before any field has had focus
        reset.findViewById<EditText>(R.id.et_new_pwd_verification_code).setText("NewPassw0rd")
        reset.type(R.id.et_forgot_pwd_verification_code, mailedCode(email))
        // The new password is typed again with focus, as a person would, after the text that was
        // set without focus.
        reset.type(R.id.et_new_pwd_verification_code, "NewPassw0rd")
        reset.type(R.id.et_confirm_pwd_verification_code, "NewPassw0rd")
        reset.tap(R.id.btn_forgot_pwd_verification_code)
        assertTrue(next(reset) is LoginActivity)
        login(email, "Passw0rd1")
        // After the reset the old password is refused.
        assertEquals(login.string(R.string.account_or_pw_error), toast())
        assertTrue(next(login(email, "NewPassw0rd")) is MainActivity)
    }

    @Test
    fun policiesShowTheirLocalPages() {
        // The USA region makes register open the policy list instead of the agreement page.
        // finally restores Europe so the other tests see the default.
        HiSmartSdkImpl.localeCountry = LocaleCountry.USA
        try {
            val login = start(LoginActivity::class.java)
            login.tap(R.id.register)
            val list = next(login) as PolicyListActivity
            val rows = list.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_policy)
            // RecyclerView creates its rows only after measure and layout, so these run by hand
            // before the view holders are read.
            rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
            // This region lists two policies.
            assertEquals(2, rows.adapter!!.itemCount)
            rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            val page = next(list) as WebviewActivity
            assertEquals("file:///android_asset/POLICY/australia/au.html", shadowOf(page.findViewById<android.webkit.WebView>(R.id.local_webview)).lastLoadedUrl)
            // The policy page uses the same title string as the sign-up agreement.
            assertEquals(page.getString(R.string.register_agreement_policy, "Hismart Life"), titleOf(page))
        } finally {
            HiSmartSdkImpl.localeCountry = LocaleCountry.Europe
        }
        // AgreementActivity opens the pages with their titles, and agreeing opens sign-up.
        val agreement = start(AgreementActivity::class.java)
        agreement.tap(R.id.tv_privacy_policy)
        val page = next(agreement)
        // The privacy-policy link opens a page titled with the introduction string, showing the
        // bundled conditions page.
        assertEquals(agreement.getString(R.string.register_agreement_introduction, "Hismart Life"), titleOf(page))
        assertEquals("file:///android_asset/CONDITIONS/en.html", shadowOf(page.findViewById<android.webkit.WebView>(R.id.local_webview)).lastLoadedUrl)
        agreement.tap(R.id.tv_agree)
        assertTrue(next(agreement) is RegisterActivity)
    }

    @Test
    fun emailSentShowsTheEmail() {
        // The address travels as the plain extra email, the key the extras table lists for
        // EmailSentActivity.
        val sent = start(EmailSentActivity::class.java, Intent().putExtra("email", "me@example.com"))
        assertEquals("me@example.com", sent.text(R.id.tv_email))
    }

    @Test
    fun expiredSessionIsRenewedThroughRefreshTokenCallback() {
        signIn(newAccount())
        start(MainActivity::class.java)
        // Opening the main screen registers the refresh callback that renewal relies on.
        assertTrue(HiSmartSdkImpl.refreshCallback != null)
        val s = HiSmartSdkImpl.session!!
        // Setting expiresAt to 0 makes the session count as expired, so the next call has to renew
        // it.
        s.expiresAt = 0
        var failure: FailureBean? = null
        var ok = false
        accountService.getUserInfo { success { ok = true }; failure { failure = it } }
        idle()
        // Any failure from the service is shown in the assertion message.
        assertTrue("renewal failed: $failure", ok)
        // Renewal installs a new session object rather than updating the old one.
        assertTrue(HiSmartSdkImpl.session !== s)
    }
}

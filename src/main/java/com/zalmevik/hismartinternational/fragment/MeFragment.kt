/*
 * Shows the signed-in user's name, account and avatar, opens the profile, device, share, message,
 * setting, help, problem and update screens, and signs out after a confirmation popup. Name and
 * avatar come from stored preferences first, then from the account service, and again whenever a
 * RefreshUserInfo event asks for it. The unread badge is refreshed on resume, when the fragment is
 * shown again, and by MainActivity on each pushed message.
 */
package com.zalmevik.hismartinternational.fragment

import android.content.Intent
import android.view.Gravity
import android.view.View
import com.zalmevik.baseutils.base.BaseFragment
import com.zalmevik.baseutils.util.account
import com.zalmevik.baseutils.util.appVersion
import com.zalmevik.baseutils.util.avatar
import com.zalmevik.baseutils.util.devSort
import com.zalmevik.baseutils.util.languageType
import com.zalmevik.baseutils.util.launchFirst
import com.zalmevik.baseutils.util.passWord
import com.zalmevik.baseutils.util.pwd
import com.zalmevik.baseutils.util.versionCode
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.load
import com.zalmevik.baseutils.util.nickName
import com.zalmevik.device.activity.ShareDeviceListActivity
import com.zalmevik.hismartinternational.R
import com.zalmevik.hismartinternational.activity.CommonProblemsActivity
import com.zalmevik.hismartinternational.activity.HelpActivity
import com.zalmevik.hismartinternational.activity.PersonalInfoActivity
import com.zalmevik.hismartinternational.activity.SettingActivity
import com.zalmevik.hismartinternational.activity.UpDateActivity
import com.zalmevik.hismartinternational.entity.RefreshUserInfo
import com.zalmevik.hismartinternational.popupwindow.ExitPopupWindow
import com.zalmevik.hismartsdk.accountService
import com.zalmevik.hismartsdk.aylacloud.MessageServiceImpl
import kotlinx.android.synthetic.main.fragment_me.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import pers.victor.dramelor.SmartPath
import pers.victor.ext.gone
import pers.victor.ext.spClearAll
import pers.victor.ext.visiable

/**
 * 主页面"我的"页签：账号名称和头像，个人信息、设备管理、共享设备、消息、设置、帮助入口
 */
class MeFragment : BaseFragment() {

    override fun bindLayout(): Int = R.layout.fragment_me

    override fun useTitleBar(): Boolean = false

    override fun initWidgets() {
        // Registered first so RefreshUserInfo events reach this page while it lives.
        registerEventBus()
        // Stored values show at once; loadUserInfo replaces them when the cloud answers.
        showUserInfo()
        loadUserInfo()
    }

    /** The name and avatar as the account service has them now. */
    private fun loadUserInfo() = accountService.getUserInfo {
        // The answer is stored before the view check, so it is kept even when there is no view to
        // update.
        success {
            nickName = it.nickName
            avatar = it.userPicUrl
            // view is null once the fragment's view is destroyed, and the synthetic widget lookups
            // cannot be used then.
            if (view != null) showUserInfo()
        }
    }

    override fun setListeners() {
        click(rl_me_user, rl_me_device, rl_me_share, rl_me_message, rl_me_setting, rl_me_help, rl_me_problems, rl_me_update, rl_me_sign_out)
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            rl_me_user -> open(PersonalInfoActivity::class.java)
            // These two screens are opened by route name.
            rl_me_device -> activity?.run { goActivity(this, "DeviceManagementActivity") }
            rl_me_share -> open(ShareDeviceListActivity::class.java)
            rl_me_message -> activity?.run { goActivity(this, "Message_MessageCenterActivity") }
            rl_me_setting -> open(SettingActivity::class.java)
            rl_me_help -> open(HelpActivity::class.java)
            rl_me_problems -> open(CommonProblemsActivity::class.java)
            rl_me_update -> open(UpDateActivity::class.java)
            // signOut runs only through the popup's confirm callback.
            rl_me_sign_out -> ExitPopupWindow(requireActivity()) { signOut() }.showAtLocation(v, Gravity.BOTTOM, 0, 0)
        }
    }

    /** As the profile's sign-out: the saved sign-in goes, the account, password, sort and language stay. */
    private fun signOut() = accountService.logout {
        success {
            // The values to keep are read before spClearAll wipes every stored preference and are
            // written back after it; launchFirst is set false and appVersion to the installed
            // versionCode.
            val keep = listOf(account, pwd, devSort, languageType)
            spClearAll()
            launchFirst = false
            appVersion = versionCode()
            account = keep[0]
            passWord = keep[1]
            devSort = keep[2]
            languageType = keep[3]
            // CLEAR_TASK with NEW_TASK ends every activity of the task, so back from the login
            // screen cannot return here.
            SmartPath.from(requireActivity()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).toPath("Account_LoginActivity").go()
        }
    }

    private fun open(target: Class<*>) = startActivity(Intent(mContext, target))

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshUserInfo(event: RefreshUserInfo) {
        // Events with isRefresh false are ignored.
        if (event.isRefresh) loadUserInfo()
    }

    private fun showUserInfo() {
        tv_me_name.text = nickName
        tv_me_account.text = account
        // Without a stored avatar address the default portrait is set directly; a failed load
        // shows the same portrait.
        if (avatar.isNotEmpty()) {
            iv_me_avatar.load(avatar, true, error = R.drawable.ic_head_portrait_s)
        } else {
            iv_me_avatar.setImageResource(R.drawable.ic_head_portrait_s)
        }
    }

    /**
     * Unread messages of the signed-in account; the badge hides at zero.
     */
    fun refreshUnread() {
        // MainActivity may call this before the view exists or after it is gone; the count is
        // skipped then.
        if (view == null) return
        runCatching { // the message store may be unavailable (see MainActivity)
            MessageServiceImpl.countUnReadNumberInMessage {
                it.success { count ->
                    if (view == null) return@success
                    // Counts above 99 show as "99+": 150 gives "99+", 7 gives "7".
                    tv_me_unread.text = if (count > 99) "99+" else count.toString()
                    if (count > 0) tv_me_unread.visiable() else tv_me_unread.gone()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshUnread()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refreshUnread()
    }
}

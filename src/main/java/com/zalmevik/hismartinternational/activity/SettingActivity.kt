/*
 * Shows the settings screen: values from shared top-level properties (pushSwitch, temperatureMode,
 * the language name and the cache size) are written into the views during widget setup and again
 * on every resume. Clicks reach onWidgetsClick only after setListeners has registered the rows.
 * Some rows change a value in place, and some open a confirm dialog or the temperature pop-up. The
 * rest start other screens by path name through goActivity or SmartPath.
 */
package com.zalmevik.hismartinternational.activity

import android.view.View
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.LanguageListManager
import com.zalmevik.baseutils.util.MyDataCleanManager
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.h5Language
import com.zalmevik.baseutils.util.pushSwitch
import com.zalmevik.baseutils.util.temperatureMode
import com.zalmevik.baseutils.view.HiSmartDialog
import com.zalmevik.hismartinternational.R
import com.zalmevik.hismartinternational.popupwindow.TemperaturePopWindow
import com.zalmevik.hismartsdk.hismartsdk
import com.zalmevik.hismartsdk.service.hiSmartSdk.bean.LocaleCountry
import kotlinx.android.synthetic.main.activity_setting.*
import pers.victor.ext.no
import pers.victor.ext.yes
import pers.victor.dramelor.SmartPath

class SettingActivity : BaseActivity<BasePresenter>() {

    /**
     * Created in initWidgets and declared lateinit, so a click on the temperature row has to come
     * after initWidgets, or the access throws.
     */
    private lateinit var temperaturePopWindow:TemperaturePopWindow

    override fun initWidgets() {
        setTitleBarText(R.string.setting)
        initTemperatureMode()
        temperaturePopWindow = TemperaturePopWindow(this@SettingActivity,
            tv_temperature_mode
        ) {
        }
    }

    override fun bindLayout():Int= R.layout.activity_setting

    /**
     * Re-reads these values each time the screen comes back to the front, so changes made on the
     * language screen or elsewhere show up without recreating the activity.
     */
    override fun onResume() {
        super.onResume()
        tv_switch_display_setting.isSelected = pushSwitch
        tv_cache_num_setting.text = MyDataCleanManager.getTotalCacheSize(this@SettingActivity)
        // loadLanguageName has to run before languageName is read, because the label shows
        // whatever that call leaves in languageName.
        LanguageListManager.loadLanguageName()
        tv_language_type_setting.text=LanguageListManager.languageName
    }

    override fun onWidgetsClick(v : View){
        when(v){
            // The switch's selected state mirrors pushSwitch: true becomes false and deselected,
            // and false becomes true and selected.
            tv_switch_display_setting-> if (pushSwitch){
                pushSwitch = false
                tv_switch_display_setting.isSelected = false
            }else{
                pushSwitch = true
                tv_switch_display_setting.isSelected = true
            }

            ll_clear_cache_setting->{
                HiSmartDialog.Builder(this@SettingActivity)
                    .setMessage(getString(R.string.clear_cache_title))
                    .setPositiveButton(getString(R.string.clear_now)){
                        // The size label is refreshed right after clearing, inside the positive
                        // callback, so closing the dialog without confirming changes neither the
                        // cache nor the label.
                        MyDataCleanManager.clearAllCache(this@SettingActivity)
                        tv_cache_num_setting.text = MyDataCleanManager.getTotalCacheSize(this@SettingActivity)
                    }
                    .create()
                    .show()
            }
            rl_disclaimer_setting->{
                if (hismartsdk.getLocaleCountry{} == LocaleCountry.USA){
                    SmartPath.from(this)
                        .toPath("Account_PolicyListActivity")
                        .putString("contentType","policyAndCondition")
                        .go()
                }else{
                    SmartPath.from(this)
                        .toPath("Account_UserAgreementActivity")
                        .putString("title_text", getString(R.string.disclaimer))
                        .putString("url", "file:///android_asset/CONDITIONS/" + h5Language + ".html")
                        .go()
                }
            }
            ll_selection_language_setting->goActivity(this@SettingActivity, "App_MultilingualActivity")
            rl_share_app->goActivity(this@SettingActivity, "App_ShareAppActivity")
            ll_temperature_mode_setting->{
                temperaturePopWindow.show()
            }
            rl_app_version->goActivity(this@SettingActivity, "App_AppVersionActivity")

            rl_about_wifi_module->
                SmartPath.from(this@SettingActivity)
                    .toPath("SelectDeviceTypeActivity")
                    .putString("from","SettingActivity")
                    .go()

        }
    }

    override fun setListeners() {
        click(rl_disclaimer_setting,ll_temperature_mode_setting,ll_selection_language_setting,rl_share_app,ll_clear_cache_setting,tv_switch_display_setting,rl_app_version,rl_about_wifi_module)
    }


    private fun initTemperatureMode(){
        // A temperatureMode of 0 shows °C, and any other value, such as 1, shows °F.
        tv_temperature_mode.text=(temperatureMode == 0).yes {  "°C" } no { "°F" }
    }
}

/*
 * Shows a guide screen for adding a device. It picks a guide text and Lottie animation file from
 * deviceTypeCode and the system language, loads the rooms to preselect a default one, and asks for
 * Wi-Fi, location and network permissions. The permission callbacks set isLocation. The next
 * button reads isLocation together with the location providers and checkNet before it moves on
 * through DrameLor with roomId, deviceName and deviceTypeCode. SelectDeviceRoomActivity can also
 * return a room through onActivityResult, which updates the same roomId and roomName fields.
 */
package com.zalmevik.device.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.getSysLanguageStatus
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.view.HiSmartDialog
import com.zalmevik.device.R
import com.zalmevik.hismartsdk.getHomeService
import pers.victor.ext.visiable
import dramelor.module.appdevice.DrameLor

/**
 * 添加设备指导页面
 * Smart go注解路由，接收上个界面的deviceName，deviceTypeCode
 */
class AddDeviceGuideActivity : BaseActivity<BasePresenter>() {
    /**
     * Both are lateinit and are read in initWidgets and in the next-button handler.
     * DrameLor.inject runs first in initWidgets, and reading either while it is unassigned throws.
     */
    lateinit var deviceName: String
    lateinit var deviceTypeCode: String
    /**
     * Fallback room id sent to the next screen when the room list fails or has no default room.
     * getRoomList or the room picker replaces it.
     */
    private var roomId = "1"
    private var roomName = ""
    /**
     * Set only by the permission callbacks in requestPermissions, and stays false until the grant
     * callback runs.
     */
    private var isLocation = false
    private lateinit var locationManager: LocationManager
    private lateinit var brand: String

    override fun initWidgets() {
        DrameLor.inject(this)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        getRoomList()
        brand = Build.BRAND
        requestPermissions()
        // 更改标题
        setTitleBarText("${getString(R.string.add)} $deviceName")
        //修改指导文本
        var lan = getSysLanguageStatus()
        val animationView: LottieAnimationView = findViewById(R.id.add_dev_lav)
        findViewById<LinearLayout>(R.id.first_ll).visiable()
        // Only the exact values zh_cn and zh_tw pick the _zh files, and any other language gets
        // the English ones. An unmatched deviceTypeCode yields an empty filename and leaves the
        // text of first_tv as the layout has it.
        val filename = if (lan == "zh_cn" || lan == "zh_tw") {
            when (deviceTypeCode) {
                "Smart-1" -> {
                    findViewById<TextView>(R.id.first_tv).text =
                        getString(R.string.air_conditioner_guide)
                    "air_conditioner_zh.json"
                }
                "Smart-2" -> {
                    findViewById<TextView>(R.id.first_tv).text = getString(R.string.f_config_guide)
                    "refrigerator_zh.json"
                }
                "Smart-21" -> {
                    findViewById<TextView>(R.id.first_tv).text =
                        getString(R.string.dehumidifier_guide)
                    "dehumidifier_zh.json"
                }
                "Smart-56" -> {
                    findViewById<TextView>(R.id.first_tv).text =
                        getString(R.string.mobile_air_conditioner_guide)
                    "Smart-56-zh-Hans-guideImage.json"
                }
                else -> {
                    ""
                }
            }
        } else {
            when (deviceTypeCode) {
                "Smart-1" -> {
                    findViewById<TextView>(R.id.first_tv).text =
                        getString(R.string.air_conditioner_guide)
                    "air_conditioner_en.json"
                }
                "Smart-2" -> {
                    findViewById<TextView>(R.id.first_tv).text = getString(R.string.f_config_guide)
                    "refrigerator_en.json"
                }
                "Smart-21" -> {
                    findViewById<TextView>(R.id.first_tv).text =
                        getString(R.string.dehumidifier_guide)
                    "dehumidifier_en.json"
                }
                "Smart-56" -> {
                    findViewById<TextView>(R.id.first_tv).text =
                        getString(R.string.mobile_air_conditioner_guide)
                    "Smart-56-en-guideImage.json"
                }
                else -> {
                    ""
                }
            }
        }

        // The listener may receive null, in which case no composition is set.
        LottieComposition.Factory.fromAssetFileName(this, filename) { composition ->
            composition?.let { animationView.setComposition(it) } //设置动画数据
        }
        // Width is checked first. A 1440x3040 screen takes the wide branch with the 700 minimum
        // text height, while a 1080x2340 screen only meets the 2000 height test and gets the scale
        // without it.
        if(isWideScreen()){
            animationView.scaleX=1.1F
            findViewById<LinearLayout>(R.id.guide_text_min_ll).minimumHeight=700
            animationView.scaleType= ImageView.ScaleType.CENTER_INSIDE
        }else if(isTallScreen()){
            animationView.scaleX=1.1F
            animationView.scaleType= ImageView.ScaleType.CENTER_INSIDE
        }
        // onStop resets the hardware layer set here to LAYER_TYPE_NONE. Looping is enabled here,
        // but playback starts only in onResume.
        findViewById<LottieAnimationView>(R.id.add_dev_lav).setLayerType(View.LAYER_TYPE_HARDWARE,null)
        findViewById<LottieAnimationView>(R.id.add_dev_lav).loop(true)
    }

    override fun bindLayout(): Int {
        return R.layout.activity_add_devcie_guide
    }

    override fun setListeners() {
        arrayOf(
            findViewById<Button>(R.id.guide_next_bt),
            findViewById<RelativeLayout>(R.id.select_room_rl)
        ).click()
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            findViewById<Button>(R.id.guide_next_bt) -> {
                // Checks run in order: permission grant, then an enabled location provider, then
                // usable Wi-Fi. The first failing check decides which message is shown.
                if (isLocation && isLocationServiceEnable()) {
                    // checkNet returns true when Wi-Fi is missing or not validated, so true blocks
                    // navigation.
                    val wifiUnusable = checkNet()
                    if (wifiUnusable) {
                        showToast(getString(R.string.check_network))
                        return
                    } else {
                        // 跳转到设置热点网络界面 ToChangeSoftApGuideActivity
                        DrameLor.from(this).toChangeSoftApGuideActivity()
                            .setRoomId(roomId)
                            .setDeviceName(deviceName)
                            .setDeviceTypeCode(deviceTypeCode)
                            .go()
                    }
                } else if (!isLocation) {
                    // Reached when permissions were denied or not yet granted. The dialog's
                    // positive button opens the system settings screen.
                    showDialog(getString(R.string.no_location_toast))
                } else if (!isLocationServiceEnable()) {
                    showToast(getString(R.string.open_location_service))
                }
            }
            findViewById<RelativeLayout>(R.id.select_room_rl) -> {
                // Request code 200 is sent, and onActivityResult accepts the data when the result
                // code is also 200.
                startActivityForResult(
                    Intent(this, SelectDeviceRoomActivity::class.java).putExtra(
                        "roomId",
                        roomId
                    ).putExtra("roomName", roomName),
                    200
                )
            }
        }
    }

    private fun requestPermissions() {
        requestPermission(
            arrayOf(
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE
            ),
            {
                isLocation = true
            },
            {
                isLocation = false
                showToast(it)
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the result code is tested, so any request that ends with 200 updates the room. A
        // missing extra turns into the string "null" through toString.
        if (resultCode == 200) {
            roomId = data?.getStringExtra("roomId").toString()
            roomName = data?.getStringExtra("roomName").toString()
            findViewById<TextView>(R.id.room_name_tv).text = roomName
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with cancelAnimation in onStop, so the loop restarts each time the screen comes
        // back to the foreground.
        findViewById<LottieAnimationView>(R.id.add_dev_lav).playAnimation()
    }
    override fun onStop() {
        super.onStop()
        findViewById<LottieAnimationView>(R.id.add_dev_lav).cancelAnimation()
        findViewById<LottieAnimationView>(R.id.add_dev_lav).setLayerType(View.LAYER_TYPE_NONE,null)
    }
    private fun showDialog(message: String) {
        HiSmartDialog.Builder(this@AddDeviceGuideActivity)
            .setMessage(message)
            .setNegativeButton(getString(R.string.cancel)) {}
            .setPositiveButton(getString(R.string.go_setting)) {
                val intent = Intent(Settings.ACTION_SETTINGS)
                startActivity(intent)
            }
            .create()
            .show()
    }

    private fun isWideScreen(): Boolean {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // Pixel width of the default display, so a 1080-wide phone returns false.
        return dm.widthPixels >= 1440
    }
    private fun isTallScreen(): Boolean {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // Height threshold of 2000 pixels: 2340 returns true and 1920 returns false.
        return dm.heightPixels >= 2000
    }

    /**
     * 获取房间列表
     */
    private fun getRoomList() {
        // Each callback dismisses this dialog, so it closes whether the room list loads or fails.
        showLoadingDialog(false)
        getHomeService().getRoomList {
            success {
                dismissLoadingDialog()
                // The first room whose defaultRoom is not "0" is taken as the default, with its id
                // and name. If none matches, the room label is cleared and roomId is left as is.
                var room = it.find { it.defaultRoom != "0" }
                findViewById<TextView>(R.id.room_name_tv).text = room?.roomName
                if (room != null) {
                    roomId = room.roomId
                    roomName = room.roomName
                }
            }
            failure {
                // On failure roomId keeps its current value, which is "1" unless the picker
                // changed it.
                dismissLoadingDialog()
            }
        }

    }

    /**
     * 判断定位服务是否开启
     *
     * @return true 表示开启
     */
    private fun isLocationServiceEnable(): Boolean {
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // The location service counts as on when either the GPS or the network provider is
        // enabled.
        return gpsEnabled || networkEnabled
    }





    /**
     * Returns true when Wi-Fi is not usable: there are no network entries, no WIFI entry is
     * CONNECTED, or a connected WIFI entry exists while the active network is not a validated
     * Wi-Fi transport. It returns false only when the connected Wi-Fi is also the validated active
     * network.
     */
    fun checkNet(): Boolean {
        //获得网络状态管理器
        var isWifiNotConnect: Boolean = true

        //1.检查当前有没有网络连接（包括Mobile、VPN、WiFi等）
        val connManager: ConnectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfos = connManager.allNetworkInfo
        if (netInfos == null || netInfos.isEmpty()) return true
        //2.检查当前网络类型
        for (info in netInfos) {
            Log.v("jdoe_wifi状态—", "${info.state}||${info.typeName}")
            // The first connected WIFI entry decides the result and the loop stops. With no such
            // entry, the initial true is returned.
            if (info.typeName.contentEquals("WIFI")
                && info.state == NetworkInfo.State.CONNECTED
            ) {//状态已连接
                //3.检查是否能和外网通信
                val network = connManager.activeNetwork // 获取当前网络
                // Capabilities are read from the active network, which counts only when it is the
                // Wi-Fi.
                val cap = connManager.getNetworkCapabilities(network) // 获取当前网络的连接信息

                // If the phone is on Wi-Fi but the active network is mobile data, hasTransport
                // fails and checkNet returns true. A Wi-Fi network without validation also returns
                // true.
                val isInternetWifi = cap?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

                Log.v("jdoe_上网状态—", "$isInternetWifi")

                //本地连接WIFI且通，返回false
                isWifiNotConnect = !isInternetWifi
                break
            }
        }

        return isWifiNotConnect
    }


}

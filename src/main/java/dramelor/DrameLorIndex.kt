/*
 * Starts screens and fills the started screens' fields from intent extras, mostly without
 * generated code. A path lookup finds an entry in routes, and a Route's goActivity sets the target
 * class on the caller's intent, then starts it, optionally for a result and with a transition. The
 * modules' typed builders reach the same Route logic through go, which packs their shared intent
 * and animation ids into a SmartPathEntity. On the receiving side, inject prefers a generated
 * `<Class>_DrameLor` injector and otherwise copies extras into fields by reflection, using the
 * extras table and searching superclasses for each field.
 */
package dramelor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.zalmevik.account.activity.*
import com.zalmevik.device.activity.*
import com.zalmevik.hismartinternational.activity.*
import com.zalmevik.home.activity.*
import com.zalmevik.message.activity.*
import com.zalmevik.scene.activity.*
import pers.victor.dramelor.DrameLorInjector
import pers.victor.dramelor.SmartPathEntity
import pers.victor.dramelor.SmartPathInjector
import java.lang.reflect.Field

/**
 * The router's table: the route entries SmartPath looks up by path string, and for each screen that
 * reads extras, its extra keys and the fields they fill (key to field name; a bare key names a field
 * of the same name).
 */
object DrameLorIndex {
    /**
     * Each entry pairs a path string with the class it starts, and the last entry is a generated
     * SmartPath class rather than a Route. A path need not match the started class's name:
     * Account_UserAgreementActivity starts WebviewActivity, so look a path up here instead of
     * inferring its class.
     */
    @JvmField
    val routes: List<SmartPathInjector> = listOf(
        Route("App_MainActivity", MainActivity::class.java),
        Route("App_GuideActivity", GuideActivity::class.java),
        Route("App_MultilingualActivity", MultilingualActivity::class.java),
        Route("App_ShareAppActivity", ShareAppActivity::class.java),
        Route("App_AppVersionActivity", AppVersionActivity::class.java),
        Route("Account_LoginActivity", LoginActivity::class.java),
        Route("Account_RegisterActivity", RegisterActivity::class.java),
        Route("Account_UserAgreementActivity", WebviewActivity::class.java),
        Route("Account_PolicyListActivity", PolicyListActivity::class.java),
        Route("Account_ReactivateMailActivity", ReactivateMaiActivity::class.java),
        Route("Account_ReactivateActivity", ReactivateActivity::class.java),
        Route("Account_ReactivateForgotPwdActivity", ReactivateForgotPwdActivity::class.java),
        Route("Account_ForgetActivity", ForgetPwdActivity::class.java),
        Route("Account_ChangePwdActivity", ChangePwdActivity::class.java),
        Route("Account_DemoModeActivity", DemoModeActivity::class.java),
        Route("Home_RoomManagerActivity", RoomManagerActivity::class.java),
        Route("Home_AddRoomActivity", AddRoomActivity::class.java),
        Route("Home_RoomSettingActivity", RoomSettingActivity::class.java),
        Route("Scene_AddSceneActivity", AddSceneActivity::class.java),
        Route("Scene_AddActionActivity", AddActionActivity::class.java),
        Route("SelectDeviceTypeActivity", SelectDeviceTypeActivity::class.java),
        Route("AddDeviceGuideActivity", AddDeviceGuideActivity::class.java),
        Route("DeviceManagementActivity", DeviceManagementActivity::class.java),
        Route("DeviceControlVueActivity", DeviceControlActivity::class.java),
        Route("Device_DeviceSettingActivity", DeviceSettingActivity::class.java),
        Route("Device_SelectBrandActivity", SelectRoomActivity::class.java),
        Route("Message_MessageCenterActivity", MessageCenterActivity::class.java),
        ChangeSoftApGuideActivity_SmartPath()
    )

    /**
     * Keyed by the exact runtime class of the target, so a subclass of a listed screen finds no
     * entry and inject leaves it untouched. Each inner map runs from extra key to field name: for
     * WebviewActivity the extra title_text fills the field title, and DeviceSettingActivity reads
     * the extras Device and Room into device and roomBean.
     */
    private val extras: Map<Class<*>, Map<String, String>> = mapOf(
        WebviewActivity::class.java to keys("url", "title_text" to "title", "tag", "isUpdate"),
        PolicyListActivity::class.java to keys("contentType", "showButton"),
        ReactivateMaiActivity::class.java to keys("account"),
        EmailSentActivity::class.java to keys("email"),
        DemoModeControlActivity::class.java to keys("Device" to "device"),
        MessageDetailActivity::class.java to keys("devName", "time", "content"),
        AddSceneActivity::class.java to keys("isEdit", "scene"),
        SceneActionActivity::class.java to keys("actionName", "device", "property"),
        NewSceneActionActivity::class.java to keys("property", "actionName", "selectedContent", "device"),
        RepeatActivity::class.java to keys("repeatValue"),
        SelectDeviceTypeActivity::class.java to keys("from"),
        AddDeviceGuideActivity::class.java to keys("deviceName", "deviceTypeCode"),
        SelectDeviceSSIDActivity::class.java to keys("roomId", "deviceName", "password", "deviceTypeCode"),
        SelectWifiActivity::class.java to keys("deviceSSID", "deviceTypeCode", "deviceName", "roomId"),
        BindDeviceFailureActivity::class.java to keys("deviceName", "flag"),
        ShareDeviceActivity::class.java to keys("deviceId"),
        DeviceControlActivity::class.java to keys("Device" to "device"),
        DeviceSettingActivity::class.java to keys("Device" to "device", "Room" to "roomBean"),
        SelectRoomActivity::class.java to keys("Device" to "device", "Room" to "room")
    )

    /**
     * A Pair gives key and field name, and both are cast to String, so a non-String member throws
     * ClassCastException. Any other value is turned into a string used for both. For keys("url",
     * "title_text" to "title") the result is {url=url, title_text=title}, and with associate a
     * repeated key keeps its last mapping.
     */
    private fun keys(vararg keys: Any): Map<String, String> =
        keys.associate { if (it is Pair<*, *>) it.first as String to it.second as String else "$it" to "$it" }

    /** Starts target for the modules' typed builders (DrameLor.from(..)…go()) as a route entry does. */
    @JvmStatic
    fun go(context: Activity, intent: Intent, target: Class<*>, requestCode: Int, enterAnim: Int, exitAnim: Int) =
        Route("", target).goActivity(SmartPathEntity().also {
            // The Route gets an empty path because only its goActivity is used here; context and
            // intent are passed as given, and goActivity overwrites the intent's class with
            // target.
            it.context = context
            it.intent = intent
            // A negative requestCode means a plain start. The builders' one-argument go passes -1
            // for this, and 0 or above starts for a result.
            it.isForResult = requestCode >= 0
            it.requestCode = requestCode
            // The transition is used only when both animation ids are non-negative. The builders'
            // from resets both to -1, so by default no transition is set.
            it.isTransition = enterAnim >= 0 && exitAnim >= 0
            it.enterAnim = enterAnim
            it.exitAnim = exitAnim
        })

    /**
     * Runs the target's generated `<Class>_DrameLor` when there is one, else fills the fields of the
     * table from the intent (extras null = the target's own intent); a field is set only when the
     * intent has its key.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    fun inject(target: Any, extras: Any?) {
        // Looks the injector up by name in the target's own class loader; with initialize true,
        // the first lookup also runs its static initializer.
        val injector = try {
            Class.forName(target.javaClass.name + "_DrameLor", true, target.javaClass.classLoader)
        } catch (e: ClassNotFoundException) {
            null
        }
        // A generated injector takes over completely: the extras table is never consulted for a
        // class that has one. newInstance needs an accessible no-argument constructor.
        if (injector != null) {
            (injector.newInstance() as DrameLorInjector<Any>).inject(target, extras)
            return
        }
        // Classes absent from the table are left untouched, and no error is raised.
        val fields = this.extras[target.javaClass] ?: return
        // With null extras the target must be an Activity, or the cast throws ClassCastException;
        // a non-null extras must be an Intent.
        val intent = extras as Intent? ?: (target as Activity).intent
        fields.forEach { (key, name) ->
            if (!intent.hasExtra(key)) return@forEach
            // Looked up again for every key on every injection; nothing is cached.
            val field = field(target.javaClass, name)
            // Bundle.get returns the value untyped, so its runtime type must fit the field or
            // field.set throws IllegalArgumentException.
            val value = intent.extras?.get(key)
            when {
                // A mapped name with no field in the class or its superclasses is only logged, and
                // the remaining keys are still processed.
                field == null -> Log.e("DrameLor", "${target.javaClass.simpleName} has no field $name")
                // A null value is written only to reference-type fields. For a primitive field
                // such as a boolean it is skipped, because setting null there would throw.
                value != null || !field.type.isPrimitive -> field.set(target, value)
            }
        }
    }

    /**
     * Searches the class, then each superclass, for a declared field of any visibility and makes
     * it accessible. Returns null once the chain passes Object. A field declared in a base
     * activity is found on a later step.
     */
    private fun field(c: Class<*>?, name: String): Field? = if (c == null) null else try {
        c.getDeclaredField(name).apply { isAccessible = true }
    } catch (e: NoSuchFieldException) {
        field(c.superclass, name)
    }
}

/** A route entry: starts [target] as the generated `<Class>_SmartPath` entries do. */
class Route(private val route: String, private val target: Class<*>) : SmartPathInjector {
    /**
     * context and intent are cast without checks, so the entity must carry a Context and an
     * Intent. setClass changes the caller's intent in place, and that same intent is started.
     */
    override fun goActivity(entity: SmartPathEntity) {
        val context = entity.context as Context
        val intent = (entity.intent as Intent).setClass(context, target)
        if (entity.isForResult) {
            // Only an Activity can start for a result; any other context fails here with
            // IllegalArgumentException before anything starts.
            require(context is Activity) { "startActivityForResult needs an Activity context" }
            context.startActivityForResult(intent, entity.requestCode)
        } else {
            context.startActivity(intent)
        }
        // Runs after the start call, the order overridePendingTransition needs to affect that
        // start; this also needs an Activity.
        if (entity.isTransition) {
            require(context is Activity) { "overridePendingTransition needs an Activity context" }
            context.overridePendingTransition(entity.enterAnim, entity.exitAnim)
        }
    }

    /**
     * Returns the path given at construction; entries made by DrameLorIndex.go have an empty path.
     */
    override fun getPath(): String = route
}

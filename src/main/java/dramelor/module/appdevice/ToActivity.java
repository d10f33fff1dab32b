/*
 * Starts a fluent navigation chain: it sets animations and intent flags on DrameLor's static
 * state, then hands off to one of eleven per-screen builders.
 */
package dramelor.module.appdevice;

/**
 * The builder state lives in DrameLor's static fields, not in this object. Interleaved navigation
 * chains therefore share one intent and one animation pair.
 */
public final class ToActivity {
    /**
     * Each call overwrites both static fields, so only the last pair set before navigating is
     * used.
     */
    public ToActivity setAnim(int enterAnim, int exitAnim) {
        DrameLor.enterAnim = enterAnim;
        DrameLor.exitAnim = exitAnim;
        return this;
    }

    /**
     * Intent.addFlags ORs into the existing flags, so repeated calls accumulate:
     * addFlags(0x10000000) then addFlags(0x04000000) leaves 0x14000000.
     */
    public ToActivity addFlags(int flag) {
        DrameLor.intent.addFlags(flag);
        return this;
    }

    /**
     * Each to-method returns a new builder that holds no fields; everything set so far lives only
     * in DrameLor's statics.
     */
    public ToShareDeviceActivity toShareDeviceActivity() {
        return new ToShareDeviceActivity();
    }

    public ToSelectDeviceSSIDActivity toSelectDeviceSSIDActivity() {
        return new ToSelectDeviceSSIDActivity();
    }

    public ToSelectRoomActivity toSelectRoomActivity() {
        return new ToSelectRoomActivity();
    }

    public ToDeviceControlActivity toDeviceControlActivity() {
        return new ToDeviceControlActivity();
    }

    public ToSelectDeviceTypeActivity toSelectDeviceTypeActivity() {
        return new ToSelectDeviceTypeActivity();
    }

    public ToAddDeviceGuideActivity toAddDeviceGuideActivity() {
        return new ToAddDeviceGuideActivity();
    }

    public ToDeviceOperationActivity toDeviceOperationActivity() {
        return new ToDeviceOperationActivity();
    }

    public ToBindDeviceFailureActivity toBindDeviceFailureActivity() {
        return new ToBindDeviceFailureActivity();
    }

    public ToSelectWifiActivity toSelectWifiActivity() {
        return new ToSelectWifiActivity();
    }

    public ToDeviceSettingActivity toDeviceSettingActivity() {
        return new ToDeviceSettingActivity();
    }

    public ToChangeSoftApGuideActivity toChangeSoftApGuideActivity() {
        return new ToChangeSoftApGuideActivity();
    }
}

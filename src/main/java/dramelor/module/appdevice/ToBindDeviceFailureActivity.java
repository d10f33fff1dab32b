/*
 * Builds a start of BindDeviceFailureActivity. The setters put String extras into the shared
 * intent under keys the extras table maps to deviceName and flag.
 */
package dramelor.module.appdevice;

import com.zalmevik.device.activity.BindDeviceFailureActivity;

public final class ToBindDeviceFailureActivity {
    public ToBindDeviceFailureActivity setDeviceName(String deviceName) {
        DrameLor.intent.putExtra("deviceName", deviceName);
        return this;
    }

    public ToBindDeviceFailureActivity setFlag(String flag) {
        DrameLor.intent.putExtra("flag", flag);
        return this;
    }

    public void go() {
        DrameLor.go(BindDeviceFailureActivity.class);
    }

    /**
     * A requestCode of 0 or above starts the screen for a result.
     */
    public void go(int requestCode) {
        DrameLor.go(BindDeviceFailureActivity.class, requestCode);
    }
}

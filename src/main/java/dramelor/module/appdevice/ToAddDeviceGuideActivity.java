/*
 * Builds a start of AddDeviceGuideActivity. Each setter puts a String extra into the device
 * router's shared intent and returns this for chaining, and go starts the screen.
 */
package dramelor.module.appdevice;

import com.zalmevik.device.activity.AddDeviceGuideActivity;

public final class ToAddDeviceGuideActivity {
    public ToAddDeviceGuideActivity setDeviceName(String deviceName) {
        DrameLor.intent.putExtra("deviceName", deviceName);
        return this;
    }

    public ToAddDeviceGuideActivity setDeviceTypeCode(String deviceTypeCode) {
        DrameLor.intent.putExtra("deviceTypeCode", deviceTypeCode);
        return this;
    }

    public void go() {
        DrameLor.go(AddDeviceGuideActivity.class);
    }

    /**
     * A requestCode of 0 or above starts the screen for a result.
     */
    public void go(int requestCode) {
        DrameLor.go(AddDeviceGuideActivity.class, requestCode);
    }
}

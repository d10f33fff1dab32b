/*
 * Builds a start of ShareDeviceActivity. It puts deviceId as a String extra into the shared
 * intent, and go starts the screen.
 */
package dramelor.module.appdevice;

import com.zalmevik.device.activity.ShareDeviceActivity;

public final class ToShareDeviceActivity {
    public ToShareDeviceActivity setDeviceId(String deviceId) {
        DrameLor.intent.putExtra("deviceId", deviceId);
        return this;
    }

    public void go() {
        DrameLor.go(ShareDeviceActivity.class);
    }

    /**
     * A requestCode of 0 or above starts the screen for a result.
     */
    public void go(int requestCode) {
        DrameLor.go(ShareDeviceActivity.class, requestCode);
    }
}

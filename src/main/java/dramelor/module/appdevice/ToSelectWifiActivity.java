/*
 * Builds a start of SelectWifiActivity. Each setter puts a String extra into the device router's
 * shared intent and returns this. The keys are the ones the extras table lists for that screen, so
 * each fills the field of the same name.
 */
package dramelor.module.appdevice;

import com.zalmevik.device.activity.SelectWifiActivity;

public final class ToSelectWifiActivity {
    public ToSelectWifiActivity setRoomId(String roomId) {
        DrameLor.intent.putExtra("roomId", roomId);
        return this;
    }

    public ToSelectWifiActivity setDeviceName(String deviceName) {
        DrameLor.intent.putExtra("deviceName", deviceName);
        return this;
    }

    /**
     * Calling a setter twice overwrites the earlier value, because putExtra replaces it under the
     * same key.
     */
    public ToSelectWifiActivity setDeviceSSID(String deviceSSID) {
        DrameLor.intent.putExtra("deviceSSID", deviceSSID);
        return this;
    }

    public ToSelectWifiActivity setDeviceTypeCode(String deviceTypeCode) {
        DrameLor.intent.putExtra("deviceTypeCode", deviceTypeCode);
        return this;
    }

    public void go() {
        DrameLor.go(SelectWifiActivity.class);
    }

    /**
     * A requestCode of 0 or above starts the screen for a result.
     */
    public void go(int requestCode) {
        DrameLor.go(SelectWifiActivity.class, requestCode);
    }
}

/*
 * Builds a start of SelectDeviceSSIDActivity. Each setter puts a String extra into the device
 * router's shared intent and returns this. The four keys match the extras table entry, so inject
 * fills fields of the same names on arrival.
 */
package dramelor.module.appdevice;

import com.zalmevik.device.activity.SelectDeviceSSIDActivity;

public final class ToSelectDeviceSSIDActivity {
    public ToSelectDeviceSSIDActivity setRoomId(String roomId) {
        DrameLor.intent.putExtra("roomId", roomId);
        return this;
    }

    public ToSelectDeviceSSIDActivity setDeviceName(String deviceName) {
        DrameLor.intent.putExtra("deviceName", deviceName);
        return this;
    }

    /**
     * Travels as a plain String extra in the intent, under the key password.
     */
    public ToSelectDeviceSSIDActivity setPassword(String password) {
        DrameLor.intent.putExtra("password", password);
        return this;
    }

    public ToSelectDeviceSSIDActivity setDeviceTypeCode(String deviceTypeCode) {
        DrameLor.intent.putExtra("deviceTypeCode", deviceTypeCode);
        return this;
    }

    public void go() {
        DrameLor.go(SelectDeviceSSIDActivity.class);
    }

    /**
     * A negative requestCode makes a plain start, the same as go().
     */
    public void go(int requestCode) {
        DrameLor.go(SelectDeviceSSIDActivity.class, requestCode);
    }
}

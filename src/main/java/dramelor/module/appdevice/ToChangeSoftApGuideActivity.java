/*
 * Per-screen builder that writes extras into DrameLor's shared intent, then passes
 * ChangeSoftApGuideActivity to DrameLor.go.
 */
package dramelor.module.appdevice;

import com.zalmevik.device.activity.ChangeSoftApGuideActivity;

public final class ToChangeSoftApGuideActivity {
    /**
     * Every setter returns this so calls chain, and putting the same key twice keeps only the last
     * value.
     */
    public ToChangeSoftApGuideActivity setTitle(String title) {
        DrameLor.intent.putExtra("title", title);
        return this;
    }

    /**
     * These keys must match the ones the DrameLor injector tests with hasExtra. Renaming either
     * side leaves that field unset without error.
     */
    public ToChangeSoftApGuideActivity setDeviceName(String deviceName) {
        DrameLor.intent.putExtra("deviceName", deviceName);
        return this;
    }

    public ToChangeSoftApGuideActivity setDeviceTypeCode(String deviceTypeCode) {
        DrameLor.intent.putExtra("deviceTypeCode", deviceTypeCode);
        return this;
    }

    public ToChangeSoftApGuideActivity setRoomId(String roomId) {
        DrameLor.intent.putExtra("roomId", roomId);
        return this;
    }

    public ToChangeSoftApGuideActivity setRoomName(String roomName) {
        DrameLor.intent.putExtra("roomName", roomName);
        return this;
    }

    public void go() {
        DrameLor.go(ChangeSoftApGuideActivity.class);
    }

    /**
     * Differs from go() only in forwarding requestCode to DrameLor.go; extras and flags already on
     * the shared intent apply to both.
     */
    public void go(int requestCode) {
        DrameLor.go(ChangeSoftApGuideActivity.class, requestCode);
    }
}

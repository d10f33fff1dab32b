/*
 * Copies four string extras from an intent into a ChangeSoftApGuideActivity's fields.
 */
package com.zalmevik.device.activity;

import android.content.Intent;

import pers.victor.dramelor.DrameLorInjector;

public final class ChangeSoftApGuideActivity_DrameLor implements DrameLorInjector<ChangeSoftApGuideActivity> {
    @Override // pers.victor.dramelor.DrameLorInjector
    public void inject(ChangeSoftApGuideActivity target, Object extras) {
        // A null extras falls back to the activity's launch intent; any other object is cast, so a
        // non-Intent value throws ClassCastException.
        Intent intent;
        if (extras == null) {
            intent = target.getIntent();
        } else {
            intent = (Intent) extras;
        }
        // Each field is written only when its key is present, so absent keys keep the field's
        // earlier value.
        if (intent.hasExtra("deviceName")) {
            target.deviceName = intent.getStringExtra("deviceName");
        }
        if (intent.hasExtra("deviceTypeCode")) {
            target.deviceTypeCode = intent.getStringExtra("deviceTypeCode");
        }
        if (intent.hasExtra("roomId")) {
            target.roomId = intent.getStringExtra("roomId");
        }
        if (intent.hasExtra("roomName")) {
            target.roomName = intent.getStringExtra("roomName");
        }
    }
}

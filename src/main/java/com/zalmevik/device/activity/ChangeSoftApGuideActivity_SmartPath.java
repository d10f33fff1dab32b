/*
 * Launches ChangeSoftApGuideActivity from the context and intent carried in a SmartPathEntity,
 * either plainly or for a result, and can apply a custom enter and exit transition.
 */
package com.zalmevik.device.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import pers.victor.dramelor.SmartPathEntity;
import pers.victor.dramelor.SmartPathInjector;

public class ChangeSoftApGuideActivity_SmartPath implements SmartPathInjector {
    @Override // pers.victor.dramelor.SmartPathInjector
    public void goActivity(SmartPathEntity smartPathEntity) {
        Context context = (Context) smartPathEntity.context;
        Intent intent = (Intent) smartPathEntity.intent;
        // setClass replaces any component already on the intent, so this route always targets
        // ChangeSoftApGuideActivity.
        intent.setClass(context, ChangeSoftApGuideActivity.class);
        if (smartPathEntity.isForResult) {
            if (!(context instanceof Activity)) {
                throw new IllegalArgumentException("非Activity的Context，不能startActivityForResult");
            }
            ((Activity) context).startActivityForResult(intent, smartPathEntity.requestCode);
        } else {
            context.startActivity(intent);
        }
        // This check runs after the start call, so a non-Activity context with isTransition set
        // launches the activity first and only then throws.
        if (smartPathEntity.isTransition) {
            if (!(context instanceof Activity)) {
                throw new IllegalArgumentException("非Activity的Context，不能overridePendingTransition");
            }
            ((Activity) context).overridePendingTransition(smartPathEntity.enterAnim, smartPathEntity.exitAnim);
        }
    }

    @Override // pers.victor.dramelor.SmartPathInjector
    public String getPath() {
        return "ChangeSoftApGuideActivity";
    }
}

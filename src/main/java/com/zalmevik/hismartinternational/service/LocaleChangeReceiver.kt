package com.zalmevik.hismartinternational.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class LocaleChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // intent!! throws if a null intent arrives; a null action just compares unequal.
        if (intent!!.action.equals(Intent.ACTION_LOCALE_CHANGED)) {
            // Only logs; a locale change triggers no other work here.
            Log.e("--AAA", "Language change")
        }
    }
}

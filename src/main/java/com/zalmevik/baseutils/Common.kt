/*
 * Sets up shared helpers from the Application: it keeps the app in context, hands it to Ext and
 * registers a pretty-format Logger adapter.
 */
package com.zalmevik.baseutils

import android.app.Application
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import pers.victor.ext.Ext

object Common {
    /**
     * Reading this before with() runs throws, so with() must come first.
     */
    lateinit var context:Application
    fun with(app: Application){
        context=app
        Ext.with(app)
        val formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(true)
                .methodCount(0)
                .methodOffset(7)
                .tag("Common")
                .build()
        // Each call adds another adapter, so with() should run only once.
        Logger.addLogAdapter(AndroidLogAdapter(formatStrategy))
    }
}

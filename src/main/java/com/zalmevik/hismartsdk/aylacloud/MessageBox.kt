/*
 * Builds the ObjectBox store lazily from HiSmartSdkImpl.application, so init must have run before
 * first use.
 */
package com.zalmevik.hismartsdk.aylacloud

import com.zalmevik.hismartsdk.service.message.bean.MsgBean
import com.zalmevik.hismartsdk.service.message.bean.MyObjectBox
import io.objectbox.Box

/**
 * The message store, opened when a message job first needs it.
 */
val messageBox: Box<MsgBean> by lazy {
    MyObjectBox.builder().androidContext(HiSmartSdkImpl.application).build().boxFor(MsgBean::class.java)
}

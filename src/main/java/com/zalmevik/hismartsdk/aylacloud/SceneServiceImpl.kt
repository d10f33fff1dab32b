/*
 * Keeps each scene in the cloud as the full SceneBean JSON payload plus the fields the cloud acts
 * on: id, name, status and command actions. Listing parses the payload back and overlays the
 * cloud's fields. Every call goes through HiSmartSdkImpl.call.
 */
package com.zalmevik.hismartsdk.aylacloud

import com.aylanetworks.aylasdk.AylaCloud
import com.google.gson.Gson
import com.zalmevik.hismartsdk.service.Callback
import com.zalmevik.hismartsdk.service.scene.ISceneService
import com.zalmevik.hismartsdk.service.scene.bean.SceneBean

object SceneServiceImpl : ISceneService {
    private val gson = Gson()

    /** A scene is effective while every device it names is still in the account. */
    override fun getSceneList(refresh: Boolean, callback: Callback<List<SceneBean>>.() -> Unit) = HiSmartSdkImpl.call(callback) { t ->
        val ids = DeviceServiceImpl.devicesOf().map { it.devId }.toSet()
        AylaCloud.scenes(t).map { s ->
            gson.fromJson(s.payload, SceneBean::class.java).apply {
                sceneId = s.sceneId
                sceneName = s.name
                status = s.status
                // Devices named by commands and by trigger conditions both count. A scene using
                // devices A and B, with only A left, gets "0"; a scene naming no devices gets "1".
                val used = cmdList.map { it.deviceId } + sceneTrigCondition.map { it.deviceId }
                isEffective = if (ids.containsAll(used)) "1" else "0"
            }
        }
    }

    override fun savaScene(sceneBean: SceneBean, callback: Callback<String>.() -> Unit) = HiSmartSdkImpl.call(callback) { t ->
        AylaCloud.saveScene(t, sceneBean.sceneId, sceneBean.sceneName, sceneBean.status, gson.toJson(sceneBean),
            sceneBean.cmdList.map { AylaCloud.Action(it.deviceId, it.cmdId, it.cmdParm) }).also { sceneBean.sceneId = it }
    }

    override fun deleteScene(sceneId: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t -> AylaCloud.deleteScene(t, sceneId) }

    override fun exeScene(sceneId: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t -> AylaCloud.runScene(t, sceneId) }

    override fun openScene(sceneId: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t -> AylaCloud.setSceneStatus(t, sceneId, "1") }

    override fun closeScene(sceneId: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t -> AylaCloud.setSceneStatus(t, sceneId, "2") }
}

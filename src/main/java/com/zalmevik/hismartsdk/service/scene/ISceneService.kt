/*
 * Declares the scene and automation operations, each reporting through a Callback receiver lambda.
 * savaScene's success value is the id that AddActionActivity keeps in its edited scene, so a later
 * save of that bean replaces the same scene instead of adding another.
 */
package com.zalmevik.hismartsdk.service.scene

import com.zalmevik.hismartsdk.service.Callback
import com.zalmevik.hismartsdk.service.scene.bean.SceneBean

/**
 * Scenes and automations of the signed-in account. Callbacks run on the main thread.
 */
interface ISceneService {
    fun getSceneList(refresh: Boolean, callback: Callback<List<SceneBean>>.() -> Unit)
    /** Adds the scene (empty sceneId) or replaces it; success gives its sceneId. */
    fun savaScene(sceneBean: SceneBean, callback: Callback<String>.() -> Unit)
    fun deleteScene(sceneId: String, callback: Callback<Unit>.() -> Unit)
    /** Writes the scene's actions into its devices' properties. */
    fun exeScene(sceneId: String, callback: Callback<Unit>.() -> Unit)
    fun openScene(sceneId: String, callback: Callback<Unit>.() -> Unit)
    fun closeScene(sceneId: String, callback: Callback<Unit>.() -> Unit)
}

/*
 * Builds the language choices and the display name of the stored choice, both from languageType.
 */
package com.zalmevik.baseutils.util

import com.zalmevik.base.R
import com.zalmevik.baseutils.Common
import com.zalmevik.baseutils.bean.LanguageEntity

/** The languages the app offers; the first entry follows the system language. */
object LanguageListManager {
    /**
     * Insertion order is kept, so the list reads English, Simplified, Traditional.
     */
    private val languages = linkedMapOf("en" to "English", "zh_cn" to "简体中文", "zh_tw" to "繁體中文")

    /** Name of the stored language, set by loadLanguageName(). */
    var languageName: String = ""

    /** The language codes the local pages exist for, Chinese with its region. */
    fun getLanguageTypeList(): List<String> = languages.keys.toList()

    fun initLanguage(): ArrayList<LanguageEntity> {
        val current = languageType
        // Selected when languageType is empty. When the stored code is known, exactly one entry is
        // selected.
        val list = arrayListOf(LanguageEntity(Common.context.getString(R.string.follow_system), "", current.isEmpty()))
        languages.forEach { (type, name) -> list.add(LanguageEntity(name, type, type == current)) }
        return list
    }

    fun loadLanguageName(): String {
        // An empty or unknown code shows the follow-system label.
        languageName = languages[languageType] ?: Common.context.getString(R.string.follow_system)
        return languageName
    }
}

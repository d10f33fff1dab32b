package com.zalmevik.baseutils.bean

/** One row of the language list; languageType "" follows the system language. */
class LanguageEntity(val languageName: String, val languageType: String, var isSelected: Boolean = false)

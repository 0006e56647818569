package com.ralrofen.common.extend

import com.ralrofen.common.R
import com.ralrofen.libs.extend.string

/** True for a non-empty string of ASCII digits only. */
fun String?.myIsDigitsOnly(): Boolean = !isNullOrEmpty() && all { it in '0'..'9' }

@JvmName("myIsDigitsOnlyOf")
fun myIsDigitsOnly(text: String?): Boolean = text.myIsDigitsOnly()

/** A support account's name ("Support") is shown as the app's name. */
fun String.support2AppName(): String =
    if (equals("Support", true)) R.string.app_name.string() else this

@JvmName("support2AppNameOf")
fun support2AppName(name: String): String = name.support2AppName()

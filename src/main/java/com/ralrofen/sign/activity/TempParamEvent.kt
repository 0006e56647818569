package com.ralrofen.sign.activity

/**
 * Posted by the register steps; RegisterActivity copies each name/value into the sign-up form.
 */
data class TempParamEvent(val name: String, val value: String)

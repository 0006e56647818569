/*
 * Mutable model for one verification entry, whose status defaults to VERIFY_STATUS_NOT_VERIFY.
 */
package com.ralrofen.common.data.entity

import android.graphics.drawable.Drawable

data class VerificationsEntity(
    var title: String = "",
    var icon: Drawable? = null,
    var status: Int = VERIFY_STATUS_NOT_VERIFY,
    var type: Int = 0,
    var tip: String = "",
    var addRegisteredFlag: Boolean = false
) {}

/*
 * Holds one shared Context; reading it before assignment throws.
 */
package com.ralrofen.common.widget.formattextview

import android.content.Context

internal object Utils {

    lateinit var applicationContext: Context
}

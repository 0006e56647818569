package com.ralrofen.common.extend

import com.ralrofen.common.data.config.TypeEntityList

/**
 * Message's screens look a type value up by an Int key; the list stores its keys as Long.
 */
fun TypeEntityList.getValueByKey(key: Int, abbreviation: Boolean = false): String =
    getValueByKey(key.toLong(), abbreviation)

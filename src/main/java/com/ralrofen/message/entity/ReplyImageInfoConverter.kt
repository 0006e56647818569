/*
 * Converts a ReplyImageInfo to and from JSON text through JsonUtil.
 */
package com.ralrofen.message.entity

import com.google.gson.reflect.TypeToken
import com.ralrofen.libs.utils.json.JsonUtil

class ReplyImageInfoConverter {

    fun objectToString(list: ReplyImageInfo): String {
        return JsonUtil.toJson(list)
    }

    fun stringToObject(json: String): ReplyImageInfo {
        // The anonymous TypeToken subclass supplies the ReplyImageInfo Type that JsonUtil decodes
        // into.
        val type = object : TypeToken<ReplyImageInfo>() {}.type
        return JsonUtil.fromJson(json, type)
    }
}

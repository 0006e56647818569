/*
 * Converts a ReplyVoiceInfo to and from JSON text through JsonUtil.
 */
package com.ralrofen.message.entity

import com.google.gson.reflect.TypeToken
import com.ralrofen.libs.utils.json.JsonUtil

class ReplyVoiceInfoConverter {

    fun objectToString(list: ReplyVoiceInfo): String {
        return JsonUtil.toJson(list)
    }

    fun stringToObject(json: String): ReplyVoiceInfo {
        // The anonymous TypeToken subclass supplies the ReplyVoiceInfo Type that JsonUtil decodes
        // into.
        val type = object : TypeToken<ReplyVoiceInfo>() {}.type
        return JsonUtil.fromJson(json, type)
    }
}

/*
 * Converts ReactionInfo lists to JSON strings and back via JsonUtil.
 */
package com.ralrofen.message.entity

import com.google.gson.reflect.TypeToken
import com.ralrofen.libs.utils.json.JsonUtil

class ChatReactionInfoConverter {

    fun objectToString(list: List<ReactionInfo>): String {
        return JsonUtil.toJson(list)
    }

    fun stringToObject(json: String): List<ReactionInfo> {
        // The anonymous TypeToken subclass keeps the generic element type, which erasure would
        // otherwise drop.
        val type = object : TypeToken<List<ReactionInfo>>() {}.type
        return JsonUtil.fromJson(json, type) as List<ReactionInfo>
    }
}

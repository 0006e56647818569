/*
 * Turns lists of TeamChannelJumpEntity into a JSON string with JsonUtil and parses such a string
 * back into a list.
 */
package com.ralrofen.message.entity

import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.entity.TeamChannelJumpEntity
import com.ralrofen.libs.utils.json.JsonUtil

class TeamChannelJumpEntityConverter {

    fun objectToString(list: List<TeamChannelJumpEntity>): String =
        JsonUtil.toJson(list)

    fun stringToObject(json: String): List<TeamChannelJumpEntity> {
        // The anonymous TypeToken subclass keeps List<TeamChannelJumpEntity> at runtime; without
        // it, erasure would lose the element type during parsing.
        val type = object : TypeToken<List<TeamChannelJumpEntity>>() {}.type
        return JsonUtil.fromJson(json, type)
    }

}

/*
 * Turns lists of ItemChannelJumpEntity into a JSON string and back through JsonUtil, so a whole
 * list can be kept as one string.
 */
package com.ralrofen.message.entity

import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.entity.ItemChannelJumpEntity
import com.ralrofen.libs.utils.json.JsonUtil

class TeamChannelJumpConverter {

    fun objectToString(list: List<ItemChannelJumpEntity>): String =
        JsonUtil.toJson(list)

    fun stringToObject(json: String): List<ItemChannelJumpEntity> {
        // The anonymous TypeToken subclass keeps the generic element type that erasure would drop,
        // so elements parse as ItemChannelJumpEntity.
        val type = object : TypeToken<List<ItemChannelJumpEntity>>() {}.type
        return JsonUtil.fromJson(json, type)
    }
}

package com.ralrofen.common.net.helper

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.result.HttpResultExt
import com.ralrofen.common.net.result.Result
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import org.json.JSONObject

/**
 * Reads the response envelope. The payload is read for a successful code, or where any shape is
 * taken (HttpResult<Any>: a failed sign-in's details): a failed response may carry data of any shape
 * (an empty string or list), which must not fail the parse.
 */
class CustomDeserializer<T> : JsonDeserializer<Result> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Result {
        val obj = json.asJsonObject
        val rawType = (if (typeOfT is ParameterizedType) typeOfT.rawType else typeOfT) as Class<*>
        val dataType = (typeOfT as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
        val result = rawType.getDeclaredConstructor().newInstance() as Result
        result.code = obj.get("code")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        result.msg = obj.get("msg")?.takeIf { !it.isJsonNull }?.asString ?: ""
        val data = obj.get("data")
        if ((result.next() || result is HttpResult<*> && dataType == Any::class.java) && data != null && !data.isJsonNull) {
            when (result) {
                // An org.json payload is read from the JSON text, not field by field.
                is HttpResult<*> -> (result as HttpResult<Any?>).data =
                    if (dataType == JSONObject::class.java) JSONObject(data.toString()) else context.deserialize(data, dataType)
                is HttpResultExt<*> -> (result as HttpResultExt<Any?>).data = context.deserialize(data,
                    TypeToken.getParameterized(Map::class.java, String::class.java, dataType).type)
            }
        }
        return result
    }
}

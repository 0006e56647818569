/*
 * Plugs into Retrofit as the JSON converter. Each response type gets a converter that parses the
 * body with the given Gson and turns any failure into ApiException(ERROR_PARSE); request bodies
 * are written as JSON without that wrapping. Throwable.error() keeps an ApiException as it is, so
 * subscribers see ERROR_PARSE rather than the parser's own exception.
 */
package com.ralrofen.common.net.factory

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.exception.ErrorCode
import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Gson converter whose response side turns a body that cannot be read into an ApiException with
 * ERROR_PARSE instead of letting the parser's exception escape.
 */
class SafeGsonConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    companion object {
        fun create(gson: Gson): SafeGsonConverterFactory = SafeGsonConverterFactory(gson)
    }

    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
        val adapter = gson.getAdapter(TypeToken.get(type))
        // use closes the body whether the parse returns or throws.
        return Converter<ResponseBody, Any?> { body ->
            body.use {
                try {
                    adapter.fromJson(it.charStream())
                } catch (e: Exception) {
                    // Any exception here, including an IO failure while the stream is read, is
                    // reported as ERROR_PARSE, and its own message is dropped.
                    throw ApiException(ErrorCode.ERROR_PARSE.code, ErrorCode.ERROR_PARSE.message)
                }
            }
        }
    }

    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<out Annotation>,
                                      methodAnnotations: Array<out Annotation>, retrofit: Retrofit): Converter<*, RequestBody> {
        // The unchecked cast lets one converter take the value as Any?.
        val adapter = gson.getAdapter(TypeToken.get(type)) as com.google.gson.TypeAdapter<Any?>
        return Converter<Any?, RequestBody> { value ->
            adapter.toJson(value).toRequestBody("application/json; charset=UTF-8".toMediaType())
        }
    }
}

package com.ralrofen.common.net.helper

import com.google.gson.JsonParseException
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.result.Result
import java.io.IOException
import java.text.ParseException
import org.json.JSONException

/** True when the server answered with the success code. */
fun Result.next(): Boolean = code == ErrorCode.SUCCESS.code

/**
 * Turns any failure into an ApiException: an ApiException stays as it is, a parse failure becomes
 * ERROR_PARSE, a network failure ERROR_IO_FAILED (retrofit's HttpException included), the rest
 * UNKNOWN.
 */
fun Throwable.error(): ApiException = when (this) {
    is ApiException -> this
    is JsonParseException, is JSONException, is ParseException ->
        ApiException(ErrorCode.ERROR_PARSE.code, ErrorCode.ERROR_PARSE.message)
    is IOException, is retrofit2.HttpException ->
        ApiException(ErrorCode.ERROR_IO_FAILED.code, ErrorCode.ERROR_IO_FAILED.message)
    else -> ApiException(ErrorCode.UNKNOWN.code, message ?: ErrorCode.UNKNOWN.message)
}

private val TOKEN_ERRORS = setOf(
    ErrorCode.ERROR_AUTHORIZATION_EXPIRED, ErrorCode.ERROR_TOKEN_INVALID,
    ErrorCode.ERROR_FAIL_VERIFY_SIGNATURE, ErrorCode.ERROR_SIGNATURE_INVALID,
    ErrorCode.ERROR_REFRESH_TOKEN, ErrorCode.ERROR_INVALID_TOKEN
).map { it.code }

/** True when the session's token is no longer accepted. */
fun ApiException.isTokenError(): Boolean = code in TOKEN_ERRORS

/** The session is over: signs out and opens the login page. */
fun tokenError() {
    if (UserManager.instance.isLogin()) UserManager.instance.signOut(true)
}

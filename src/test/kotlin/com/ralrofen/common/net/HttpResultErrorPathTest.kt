/*
 * Feeds HttpResultSubscriber two ways. A response parsed with CustomDeserializer carries a failure
 * code and data of the wrong shape, and must reach onError as an ApiException with the server's
 * code and message. An ApiException with the token-invalid code, emitted as an error, must not
 * reach the page's onError.
 */
package com.ralrofen.common.net

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.CustomDeserializer
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import io.reactivex.Flowable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A failed response becomes an ApiException with the server's code and msg; a token error is
 * handled by the session instead of the page.
 */
@RunWith(RobolectricTestRunner::class)
class HttpResultErrorPathTest {

    @Test
    fun failedCodeReachesOnErrorWithItsCodeAndMessage() {
        // A failed response may carry data of another shape: it must still parse.
        val gson = GsonBuilder().registerTypeAdapter(HttpResult::class.java, CustomDeserializer<Any>()).create()
        // data is an empty string where a UserEntity object is expected, so parsing succeeds only
        // if the deserializer tolerates the mismatch.
        val result: HttpResult<UserEntity> = gson.fromJson(
            """{"code":30001032,"msg":"You have blocked the user.","data":""}""",
            object : TypeToken<HttpResult<UserEntity>>() {}.type
        )
        // The mismatched data comes out as null rather than failing the parse.
        assertNull(result.data)

        var error: ApiException? = null
        var succeeded = false
        // Flowable.just emits on the subscribing thread, so both flags are set before the
        // assertions run.
        Flowable.just(result).subscribe(HttpResultSubscriber<UserEntity>(onSuccess = { succeeded = true }, onError = { error = it }))
        assertFalse(succeeded)
        // The numeric code from the JSON is kept as the exception's code, matching
        // ERROR_YOU_BLOCKED.
        assertEquals(ErrorCode.ERROR_YOU_BLOCKED.code, error?.code)
        assertEquals("You have blocked the user.", error?.message)
    }

    @Test
    fun tokenErrorDoesNotReachThePage() {
        var pageSawError = false
        // The ApiException is emitted directly as the stream's error, skipping any parsing.
        Flowable.error<HttpResult<UserEntity>>(ApiException(ErrorCode.ERROR_TOKEN_INVALID.code, "Token is invalid."))
            .subscribe(HttpResultSubscriber<UserEntity>(onError = { pageSawError = true }))
        // Still false, so the subscriber handled the token error without calling the page's
        // onError.
        assertFalse(pageSawError)
    }
}

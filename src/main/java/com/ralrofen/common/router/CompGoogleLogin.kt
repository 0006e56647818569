/*
 * Groups the Google login route, its result-data key names and two Int result codes, plus a
 * provider route.
 */
package com.ralrofen.common.router

object CompGoogleLogin {

    object GoogleLogin {
        const val PATH = "/google/googleLogin"

        const val RESULT_DATA_IDTOKEN = "idToken"
        const val RESULT_DATA_EMAIL = "email"
        const val RESULT_DATA_UID = "uid"
        const val RESULT_CODE_SUCCESS = 1001
        const val RESULT_CODE_FAILED = 1002
    }

    object Provider {
        const val PATH = "/google/googleProvider"
    }
}

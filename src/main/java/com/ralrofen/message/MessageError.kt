/*
 * Holds integer error codes as named compile-time constants, so callers can compare response codes
 * by name.
 */
package com.ralrofen.message

object MessageError {
    const val CODE_ERROR_LOGIN_FIRST= 10001001

    /**
    * 聊天消息
    */
    const val CODE_ERROR_ONLY_INITIATE_CONTACT= 30003035

    /**
    * 聊天消息 对方拉黑我
    */
    const val CODE_ERROR_USER_IS_UNAVAILABLE= 30001029

    const val CODE_ERROR_PARAMETERS_ERROR= 30003002

    /**
     * 发图片不合适
     */
    const val CODE_ERROR_PHOTO_INAPPROPRIATE_CONTENT= 30003023

    const val JSON_ERROR:Int = 11
}

/*
 * Maps numeric API result codes to enum entries with default messages, including three negative
 * client-side codes for parse, I/O and unknown failures. Callers turn a raw code into an entry
 * with parseError, which falls back to UNKNOWN. ApiException compares codes against ERROR_PARSE
 * and ERROR_IO_FAILED to flag network errors.
 */
package com.ralrofen.common.net.exception

import com.ralrofen.common.R
import com.ralrofen.libs.extend.string

/**
 * message is a var, so any entry's text can be replaced at runtime. Every later user of that
 * entry, including toString, then sees the new text.
 */
enum class ErrorCode(val code: Int, var message: String) {

    // 图片上传错误
    ERROR_UPLOAD_SAME_PHOTO(30001034, "Service is unavailable."),
    ERROR_FREQUENT_LOGIN(30001096, "We got an error. Please try again later."),
    ERROR_ACCOUNT_SUSPENDED(30001055, "Account Suspended."),
    ERROR_ACCOUNT_SUSPENDED_VERIFY(30005024, "Your account and photos have been removed from public view. If you believe that you have received this message in error, then please verify your account by ID or SELFIE."),
    ERROR_AUTHORIZATION_EXPIRED(2000108, "Authorization expired."),
    ERROR_TOKEN_INVALID(2000110, "Token is invalid."),
    ERROR_FAIL_VERIFY_SIGNATURE(2000114, "Fail to verify signature."),
    ERROR_SIGNATURE_INVALID(2000115, "Signature is invalid."),
    ERROR_REFRESH_TOKEN(2000116, "Fail to refresh token."),
    ERROR_INVALID_USER(30001007, "User is invalid."),
    ERROR_INVALID_TOKEN(30001014, "Token is invalid."),
    ERROR_NEED_VERIFY_TWO_FACTOR_CODE(30001052, "Need to use twoFactorCode verify."),
    ERROR_NEED_VERIFY_RECAPTCHA(30001051, "Need to use reCAPTCHA verify not a robot in login area."),
    ERROR_USER_INACTIVE(30001021, "User is inactive."),
    ERROR_USER_HIDDEN(30001024, "This profile is hidden. Please try again later."),
    ERROR_USER_IS_NOT_SAME_REGION(30001136, "This member's profile is regionally restricted, meaning either they or you have limited visibility to specific regions. Since you're in different regions, you can't see each other's profiles."),
    ERROR_USER_IS_UNAVAILABLE(30001029, "The user is unavailable now."),
    ERROR_UNAVAILABLE_USER(30001035, "This user is unavailable at this time."),
    ERROR_YOU_BLOCKED(30001032, "You have blocked the user."),
    ERROR_BLOCKED_YOU(30001033, "The user has blocked you."),
    ERROR_USER_IS_NOT_RIGHT_COUNTRY(30001063, "User is not from given country"),
    ERROR_PASSWORD_EXPIRED(30001094, "Your password has expired and you are required to reset it."),
    ERROR_LOGGED_A_YEAR(30001061, "You haven't logged in for a year. Please reset your password."),
    ERROR_IM_PARAM(30003002, "Input parameters error."),
    ERROR_IM_CALL_METHOD(30003003, "Error while initiating the business function."),
    ERROR_IM_HAD_BEEN_BLOCKED_BY_OTHER(30003004, "You had been blocked by the user."),
    ERROR_IM_NO_DEVICE(30003005, "No device end point arn."),
    ERROR_IM_YOU_BLOCKED(30003006, "You had blocked the user."),
    ERROR_IM_CAN_NOT_RECALL(30003007, "Can not unsend the message."),
    ERROR_IM_INVALID_CHAT_ROOM(30003008, "ChatRoom is invalid."),
    ERROR_IM_SYSTEM_BUSY(30003009, "The system is busy at this time. Please wait for a moment and try again."),
    ERROR_IM_CAN_NOT_SEND(30003010, "You can not send message."),
    ERROR_IM_BOLT_HAS_BEEN_READ(30003017, "This bolt message has been time out."),
    ERROR_VERIFY_ANDROID_PAYMENT_REPEATED(30005027, "Repeated request!"),
    ERROR_ALREADY_HAS_ACTIVE_SUBSCRIPTION(30005018, "Failed to upgrade. Your current Google account already has an active subscription!"),
    ERROR_VERIFY_PHOTO_FAIL(30002000, "We're sorry, but the photo you submitted cannot be accepted. Please upload a clear copy of your ID (Driver's License, State ID or Passport). We do not accept personal photos and expired IDs."),
    ERROR_ROOM_HAS_DELETE(30003026, "You are unable to send messages in a deleted chatroom."),
    ERROR_ROOM_CONTAIN_SENSITIVE_CONTENT(30003023, "Message contains sensitive content."),
    ERROR_UPGRADE_FOR_COMMENTS(30001126, "Upgrade for unlimited commenting!"),
    ERROR_NO_QUIZ_HISTORY(30002012, "You have no quiz history!"),

    /**
     * The three negative codes do not come from the server. Their shared text is read from the
     * net_error resource once, when the enum class is first initialized, not on each access.
     */
    ERROR_PARSE(-101, string(R.string.net_error)),
    ERROR_IO_FAILED(-102, string(R.string.net_error)),
    /**
     * UNKNOWN is what parseError returns for any unlisted code, and it is not one of the codes
     * isNetError treats as a network error.
     */
    UNKNOWN(-103, string(R.string.net_error)),
    VIDEO_UPLOADED(2000123, "Video uploaded"),
    VIDEO_FAIL_UPLOADED(30001071, "The same video has already been uploaded."),

    CODE_ERROR_ONLY_INITIATE_CONTACT(30004032, "This user prefers to initiate contact. You can interact only after they reach out to you first."),

    /**
     * SUCCESS uses 200, so parseError(200, ...) resolves to this entry.
     */
    SUCCESS(200, "success");


    /**
     * Formats as code then message in brackets; for example, SUCCESS prints as [200:success].
     */
    override fun toString(): String {
        return "[$code:$message]"
    }

    companion object {

        /**
         * Returns the entry with the given code, or [UNKNOWN] if none matches.
         */
        fun parseError(code: Int, message: String): ErrorCode {
            // values() builds a fresh array on every call, so each lookup costs one allocation
            // plus a linear scan over all entries.
            ErrorCode.values().forEach {
                if (it.code == code) {
                    return it
                }
            }
            return UNKNOWN
        }

        fun handleCode(code: Int, message: String): Boolean {

            return false
        }
    }
}

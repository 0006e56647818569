/*
 * Holds the path and key strings for the sign-in, registration, password-reset and identity-check
 * screens, one nested object per screen. IS_REGISTER has the same value "is_register" in Register,
 * RegisterDesign and VerifyPhone, so those three constants can be used in place of each other.
 */
package com.ralrofen.common.router

object CompSign {

    object Splash {
        const val PATH = "/sign/splash"
    }

    object Login {
        const val PATH = "/sign/login"
    }

    object Register {
        const val PATH = "/sign/register"
        const val KEY_REGISTER_BY_PHONE = "key_register_by_phone"
        const val IS_REGISTER = "is_register"
        const val KEY_REMOVE_DADDY_TIP = "key_remove_daddy_tip"
    }

    object RegisterDesign {
        const val PATH = "/sign/registerDesign"
        const val IS_REGISTER = "is_register"
    }

    object ForgotPassword {
        const val PATH = "/sign/ForgotPassword"
        const val KEY_EMAIL_INPUT = "key_email_input"
        const val KEY_IS_PASSWORD_EXPIRED = "is_password_expired"
    }

    object VerifyPhone {
        /**
         * VerifyPhone is grouped with the sign screens, but its PATH uses the "/verify/" prefix
         * instead of "/sign/".
         */
        const val PATH = "/verify/phone"
        const val IS_REGISTER = "is_register"
    }

    object LoginWithPhone {
        const val PATH = "/sign/loginWithPhone"
    }

    object VerifyIdentity {
        const val PATH = "/sign/verifyIdentity"
        /**
         * These key values are camelCase, unlike the snake_case keys earlier in this file, so the
         * exact spelling matters when matching them.
         */
        const val KEY_TWO_FACTOR_KEY = "twoFactorKey"
        const val KEY_PASSWORD = "password"
        const val KEY_EMAIL = "email"
        const val KEY_PHONE_COUNTRY_CODE = "phoneCountryCode"
        const val KEY_PHONE_NUMBER = "phoneNumber"
    }
}

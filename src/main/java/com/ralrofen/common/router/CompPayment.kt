/*
 * Collects the string constants for the payment screens. Each nested object holds a PATH value
 * shaped "/payment/<name>", and Payment also holds key strings, including a family of
 * PAYMENT_BANNER_INDEX_* values. All of them are Kotlin compile-time constants, so each value is
 * copied into the code that reads it, and changing a value means rebuilding every module that uses
 * it.
 */
package com.ralrofen.common.router

object CompPayment {

    object Payment {

        /**
         * Every object here uses the "/payment/" prefix, but the part after it mixes lower camel
         * case and upper camel case, so each path must be copied exactly rather than built from a
         * rule.
         */
        const val PATH = "/payment/paymentActivity"
        /**
         * Each key's value is its own constant name spelled as a string, so a key can be found by
         * searching for either the name or the value.
         */
        const val PAYMENT_BANNER_TYPE = "PAYMENT_BANNER_TYPE"
        const val PAYMENT_OPEN_FROM = "PAYMENT_OPEN_FROM"
        const val PAYMENT_ITEM_CURRENT_SELECT_INDEX = "PAYMENT_ITEM_CURRENT_SELECT_INDEX"
        const val PAYMENT_BANNER_USER_GENDER = "PAYMENT_BANNER_USER_GENDER"
        const val PAYMENT_BANNER_USER_AVATAR = "PAYMENT_BANNER_USER_AVATAR"
        const val PAYMENT_BANNER_IS_SUPPORT = "PAYMENT_BANNER_IS_SUPPORT"
        const val PAYMENT_ACTIVITY = "PAYMENT_ACTIVITY"
        const val PAYMENT_ACTIVITY_NORMAL = "PAYMENT_ACTIVITY_NORMAL"
        const val PAYMENT_ACTIVITY_HAS_HALF_PRICE = "PAYMENT_ACTIVITY_HAS_HALF_PRICE"

        /**
         * Despite INDEX in the names, these values are strings equal to the constant names, not
         * numbers. Anything compared against them must match the text exactly, and a new entry
         * needs a string not already used in this group.
         */
        const val PAYMENT_BANNER_INDEX_REMATCH = "PAYMENT_BANNER_INDEX_REMATCH"
        const val PAYMENT_BANNER_INDEX_VISITOR_ITEM = "PAYMENT_BANNER_INDEX_VISITOR_ITEM"
        const val PAYMENT_BANNER_INDEX_VISITOR_ALL = "PAYMENT_BANNER_INDEX_VISITOR_ALL"
        const val PAYMENT_BANNER_INDEX_ADMIRERS = "PAYMENT_BANNER_INDEX_ADMIRERS"
        const val PAYMENT_BANNER_INDEX_BOOST = "PAYMENT_BANNER_INDEX_BOOST"
        const val PAYMENT_BANNER_INDEX_FILTER = "PAYMENT_BANNER_INDEX_FILTER"
        const val PAYMENT_BANNER_INDEX_SPARK = "PAYMENT_BANNER_INDEX_SPARK"
        const val PAYMENT_BANNER_INDEX_FAV_ALL = "PAYMENT_BANNER_INDEX_FAV_ALL"
        const val PAYMENT_BANNER_INDEX_FAV_ITEM = "PAYMENT_BANNER_INDEX_FAV_ITEM"
        const val PAYMENT_BANNER_INDEX_MEMBERSHIP = "PAYMENT_BANNER_INDEX_MEMBERSHIP"
        const val PAYMENT_BANNER_INDEX_VIDEO = "PAYMENT_BANNER_INDEX_VIDEO"
        const val PAYMENT_BANNER_INDEX_PIN_TO_TOP = "PAYMENT_BANNER_INDEX_PIN_TO_TOP"
        const val PAYMENT_BANNER_INDEX_MESSAGE = "PAYMENT_BANNER_INDEX_MESSAGE"
        const val PAYMENT_BANNER_INDEX_CUSTOM_ALBUM = "PAYMENT_BANNER_INDEX_CUSTOM_ALBUM"
        const val PAYMENT_BANNER_INDEX_CERTIFIED = "PAYMENT_BANNER_INDEX_CERTIFIED"
        const val PAYMENT_BANNER_INDEX_MORE_FEATURE = "PAYMENT_BANNER_INDEX_MORE_FEATURE"
        const val PAYMENT_BANNER_INDEX_DYNAMIC_WINK = "PAYMENT_BANNER_INDEX_DYNAMIC_WINK"
        const val PAYMENT_BANNER_INDEX_CHAT_WALLPAPER = "PAYMENT_BANNER_INDEX_CHAT_WALLPAPER"
    }

    object BuySpecialOff {
        const val PATH = "/payment/BuySpecialOffActivity"
    }

    object BuyCoins {
        const val PATH = "/payment/BuyCoinsActivity"
    }

    object OpenAppSplashPayWallPayment {
        const val PATH = "/payment/SplashPaywallActivity"
    }

    object OpenAppPayment {
        const val PATH = "/payment/openAppPaymentActivity"
    }

    object HalfPricePayment {
        const val PATH = "/payment/halfPricePaymentActivity"
        /**
         * This has the same name and the same value as Payment.PAYMENT_OPEN_FROM, so the two
         * constants can be used in place of each other wherever the string is what counts.
         */
        const val PAYMENT_OPEN_FROM = "PAYMENT_OPEN_FROM"
    }

    object BisexualDayPayment {
        const val PATH = "/payment/BisexualDayActivity"
    }

    object BigSavePayment {
        const val PATH = "/payment/BigSavePaymentActivity"
    }

    object MMPayment {
        const val PATH = "/payment/mmPaymentActivity"
    }
}

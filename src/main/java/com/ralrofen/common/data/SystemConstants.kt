/*
 * Groups integer codes for payment methods and subscription purchase states as compile-time
 * constants, plus the Play Store subscriptions page link.
 */
package com.ralrofen.common.data

class SystemConstants {

    object PayWay {
        const val PAYPAL = 1 //Paypal
        const val IOS = 2 //IOS
        const val ANDROID = 3 //Android
        const val BRAINTREE = 4 //Braintree
        const val CHECK = 5 //Check
        const val FREE = 6 //Free
        const val CCBILL = 7 //CCBill
    }

    object PurchaseStatus {
        /* 3 订阅已取消; 4 订阅已购买; 5 冻结; 6 订阅宽限期; 7 订阅已激活 13订阅已过期 */
        const val PURCHASE_STATUS_SUBSCRIPTION_CANCELED = 3
        const val PURCHASE_STATUS_SUBSCRIPTION_PURCHASED = 4
        const val PURCHASE_STATUS_SUBSCRIPTION_HOLD = 5
        const val PURCHASE_STATUS_SUBSCRIPTION_IN_GRACE_PERIOD = 6
        const val PURCHASE_STATUS_SUBSCRIPTION_SUBSCRIPTION_RESTARTED = 7
        /**
         * The codes jump from 7 to 13, so they do not form a contiguous range; compare them by
         * constant rather than by arithmetic.
         */
        const val PURCHASE_STATUS_SUBSCRIPTION_EXPIRED = 13
    }

    companion object {
        const val PLAY_STORE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions"
    }
}

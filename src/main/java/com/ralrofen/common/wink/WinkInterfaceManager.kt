/*
 * Holds two callback references in one lazily created instance for the whole process. WinkFragment
 * reads premiumNormanWinkInterface in initView, and dispose clears both references.
 */
package com.ralrofen.common.wink

class WinkInterfaceManager private constructor() {
    var premiumNormanWinkInterface: PremiumNormanWinkInterface? = null
    var greetingCardInterface: GreetingCardInterface? = null

    companion object {
        @get:JvmName("instance")
        val instance: WinkInterfaceManager by lazy {
            WinkInterfaceManager()
        }

        fun getInstance(): WinkInterfaceManager {
            return instance
        }
    }

    fun dispose() {
        premiumNormanWinkInterface = null
        greetingCardInterface = null
    }
}

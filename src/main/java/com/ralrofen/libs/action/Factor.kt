package com.ralrofen.libs.action

/** A condition that must hold before DelayAction runs its action. */
interface Factor {
    fun isValid(): Boolean

    /** Tries to make the condition hold, then tells callback whether the chain goes on. */
    fun doAction(callback: ChainCallback?)
}

package com.ralrofen.libs.action

interface ChainCallback {
    /** The factor is done with; the chain moves on to the next one. */
    fun onContinue()

    /** The chain stops and the action does not run. */
    fun onInterrupt()
}

package com.ralrofen.libs.action

/**
 * Runs an action once every added factor holds. Factors are taken in the order added; one that
 * does not hold gets doAction, and the chain waits for its callback.
 */
class DelayAction private constructor() {
    private val factors = mutableListOf<Factor>()
    private var action: (() -> Unit)? = null

    fun addFactor(factor: Factor): DelayAction {
        factors.add(factor)
        return this
    }

    fun setAction(action: () -> Unit): DelayAction {
        this.action = action
        return this
    }

    fun execute() {
        val factor = factors.firstOrNull { !it.isValid() }
        if (factor == null) {
            val run = action
            clear()
            run?.invoke()
            return
        }
        factor.doAction(object : ChainCallback {
            override fun onContinue() {
                factors.remove(factor)
                execute()
            }

            override fun onInterrupt() = clear()
        })
    }

    private fun clear() {
        factors.clear()
        action = null
    }

    companion object {
        @get:JvmName("instanceValue")
        val instance: DelayAction by lazy { DelayAction() }

        fun getInstance(): DelayAction = instance
    }
}

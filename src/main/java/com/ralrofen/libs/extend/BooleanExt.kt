package com.ralrofen.libs.extend

/**
 * Result of a Boolean check: WithData holds what the true branch returned, Otherwise stands for
 * false. otherwise runs its block only for Otherwise.
 */
sealed class BooleanExt<out T>(val boolean: Boolean?)

object Otherwise : BooleanExt<Nothing>(false)

inline fun <T> Boolean.yes(block: () -> T): BooleanExt<T> = if (this) WithData(block()) else Otherwise

inline fun <T> Boolean.withData(block: () -> T): BooleanExt<T> = yes(block)

inline fun <T> Boolean.ifTrue(block: () -> T): BooleanExt<T> = yes(block)

inline infix fun <T> BooleanExt<T>.otherwise(block: () -> T): T = when (this) {
    is Otherwise -> block()
    is WithData -> data
}

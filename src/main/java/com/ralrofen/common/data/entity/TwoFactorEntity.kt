/*
 * Holds a boolean result flag and a two-factor key returned together.
 */
package com.ralrofen.common.data.entity

data class TwoFactorEntity(
    var ret: Boolean = false,
    var twoFactorKey: String = ""
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TwoFactorEntity) return false

        if (ret != other.ret) return false
        if (twoFactorKey != other.twoFactorKey) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ret.hashCode()
        // On the JVM false hashes to 1237 and true to 1231, so false with key "a" (hash 97) gives
        // 1237*31+97 = 38444.
        result = 31 * result + twoFactorKey.hashCode()
        return result
    }

    override fun toString(): String {
        return "TwoFactorEntity(ret=$ret, twoFactorKey=$twoFactorKey)"
    }
}

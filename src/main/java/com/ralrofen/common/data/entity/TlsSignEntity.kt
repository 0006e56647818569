/*
 * Wraps a single tlsSig string. Equality, the hash and the text form all come from that one value,
 * so equal signatures mean equal objects.
 */
package com.ralrofen.common.data.entity

data class TlsSignEntity(
    var tlsSig: String = ""
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TlsSignEntity) return false

        if (tlsSig != other.tlsSig) return false

        return true
    }

    override fun hashCode(): Int {
        return tlsSig.hashCode()
    }

    override fun toString(): String {
        return "TlsSignEntity(tlsSig=$tlsSig)"
    }
}

/*
 * Holds one compile-time path constant, grouped under a nested Forced object.
 */
package com.ralrofen.common.router

object Certification {

    object Forced {
        const val PATH = "/forced/certification"
    }

}

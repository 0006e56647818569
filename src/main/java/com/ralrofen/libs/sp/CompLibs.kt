/*
 * Groups route path constants, such as SpProviderRouter's path string.
 */
package com.ralrofen.libs.sp

object CompLibs {

    object SpProviderRouter {
        const val PATH = "/libs/spProvider"
    }
}

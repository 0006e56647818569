/*
 * Mutable holder for a list of cached moment drafts, starting empty.
 */
package com.ralrofen.moment.entity

class CacheMomentList() {
    var list = mutableListOf<CacheMoment>()
}

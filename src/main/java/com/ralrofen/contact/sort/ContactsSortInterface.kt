package com.ralrofen.contact.sort

/**
 * A contact page whose list the tab's sort entry re-sorts; sort is the chosen FilterSortTypeEntity
 * value.
 */
interface ContactsSortInterface {
    /** While true, the tab ignores taps on its sort entry. */
    fun isLoading(): Boolean
    fun updateSort(sort: String)
}

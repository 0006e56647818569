package com.ralrofen.discover.provider

import android.view.View

/**
 * A discover page that answers the tab's filter and sort buttons; view is the button pressed.
 */
interface IFilterProvider {
    fun showFilter(view: View)
    fun showSortBy(view: View)
}

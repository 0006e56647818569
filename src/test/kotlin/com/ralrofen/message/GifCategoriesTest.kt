/*
 * Robolectric test that TenorGifManager's categories come from the server: the tags it fetches, in
 * order, give the GIF panel's tabs.
 */
package com.ralrofen.message

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The GIF panel: its tabs are the GIF categories the server gives. */
@RunWith(RobolectricTestRunner::class)
class GifCategoriesTest {
    @Test
    fun theTabsAreTheServersCategories() {
        val (me, _) = MessageBackend.account("gifs")
        MessageBackend.session(me)
        val gifs = TenorGifManager.getInstance()
        // Clearing the cached entity makes the wait below depend on a fresh fetch.
        gifs.tenorCategoriesEntity = null
        gifs.getTenorCategories()
        MessageBackend.waitFor { gifs.tenorCategoriesEntity?.tags.orEmpty().any { it.searchterm == "thanks" } }
        // The whole list is compared, so the order of the tags counts.
        assertEquals(listOf("happy", "love", "thanks"), gifs.tenorCategoriesEntity!!.tags!!.map { it.searchterm })
    }
}

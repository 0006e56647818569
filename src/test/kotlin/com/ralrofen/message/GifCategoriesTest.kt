package com.ralrofen.message

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 27, the GIF panel: when the server gives no GIF categories, the panel's tabs come from the bundled list. */
@RunWith(RobolectricTestRunner::class)
class GifCategoriesTest {
    @Test
    fun unansweredCategoriesFallBackToTheBundledOnes() {
        val (me, _) = MessageBackend.account("gifs")
        MessageBackend.session(me)
        val gifs = TenorGifManager.getInstance()
        gifs.tenorCategoriesEntity = null
        gifs.getTenorCategories()
        MessageBackend.waitFor { gifs.tenorCategoriesEntity?.tags != null }
        assertEquals(listOf("happy", "love"), gifs.tenorCategoriesEntity!!.tags!!.map { it.searchterm })
    }
}

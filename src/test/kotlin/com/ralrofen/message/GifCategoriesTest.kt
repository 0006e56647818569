package com.ralrofen.message

import com.ralrofen.libs.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 27, the GIF panel: its tabs are the GIF categories the server gives. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class GifCategoriesTest {
    @Test
    fun theTabsAreTheServersCategories() {
        val (_, token) = MessageBackend.account("gifs")
        MessageBackend.signIn(token)
        val gifs = TenorGifManager.getInstance()
        gifs.tenorCategoriesEntity = null
        gifs.getTenorCategories()
        MessageBackend.waitFor { gifs.tenorCategoriesEntity?.tags.orEmpty().any { it.searchterm == "thanks" } }
        assertEquals(listOf("happy", "love", "thanks"), gifs.tenorCategoriesEntity!!.tags!!.map { it.searchterm })
    }
}

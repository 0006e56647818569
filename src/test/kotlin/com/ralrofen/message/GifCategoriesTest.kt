package com.ralrofen.message

import com.ralrofen.libs.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 27, the GIF panel: when the server gives no GIF categories, the panel's tabs come from the bundled list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class GifCategoriesTest {
    @Test
    fun unansweredCategoriesFallBackToTheBundledOnes() {
        val (_, token) = MessageBackend.account("gifs")
        MessageBackend.signIn(token)
        val gifs = TenorGifManager.getInstance()
        gifs.tenorCategoriesEntity = null
        gifs.getTenorCategories()
        MessageBackend.waitFor { gifs.tenorCategoriesEntity?.tags != null }
        assertEquals(listOf("happy", "love"), gifs.tenorCategoriesEntity!!.tags!!.map { it.searchterm })
    }
}

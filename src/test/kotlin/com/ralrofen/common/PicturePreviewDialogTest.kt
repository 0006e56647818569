/*
 * Opens PicturePreviewDialog on a three-photo entity at index 1, then checks the ViewPager2
 * position and the "n / total" counter, both at the start and after a page change.
 */
package com.ralrofen.common

import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.data.entity.PreviewTimeLineBlogEntity
import com.ralrofen.common.widget.preview.PicturePreviewDialog
import com.ralrofen.libs.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** View photos full screen: the pager opens at the tapped photo and the counter follows it. */
@RunWith(RobolectricTestRunner::class)
class PicturePreviewDialogTest {
    @Test
    fun pagerStartsAtTheTappedPhotoAndCountsPages() {
        val app = RuntimeEnvironment.getApplication() as BaseApplication
        val data = PreviewTimeLineBlogEntity("blog1", listOf("a.jpg", "b.jpg", "c.jpg"))
        // The third argument is a zero-based start index while the counter is one-based, so index
        // 1 of 3 shows "2 / 3".
        val dialog = PicturePreviewDialog(app, data, 1).apply { show() }
        shadowOf(Looper.getMainLooper()).idle()
        val pager = dialog.findViewById<ViewPager2>(R.id.vp)
        val counter = dialog.findViewById<TextView>(R.id.tv_indicator)
        assertEquals(1, pager.currentItem)
        assertEquals("2 / 3", counter.text.toString())
        // With smoothScroll false the page changes at once, and the idle that follows lets the
        // page-change callback rewrite the counter.
        pager.setCurrentItem(2, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("3 / 3", counter.text.toString())
    }
}

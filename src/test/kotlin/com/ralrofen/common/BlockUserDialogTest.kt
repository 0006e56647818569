/*
 * Drives BlockUserDialog under Robolectric: it shows the dialog, ticks two reasons through the
 * list adapter's item click listener, presses the block button, and checks both the string passed
 * to the block callback and that the dialog closed.
 */
package com.ralrofen.common

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import org.robolectric.RuntimeEnvironment
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.libs.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Block a member: the ticked reasons (the bundled block_reasons.json) go to the block action, one per line. */
@RunWith(RobolectricTestRunner::class)
class BlockUserDialogTest {
    @Test
    fun tickedReasonsAreHandedToTheBlockAction() {
        val app = RuntimeEnvironment.getApplication() as BaseApplication
        // Starts as "unset" rather than null, so a failure shows whether the callback never ran or
        // ran with null.
        var reasons: String? = "unset"
        val dialog = BlockUserDialog(app, { reasons = it }, null, {}).apply { show() }
        // Lets posted layout and adapter work finish before the list is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val list = dialog.findViewById<RecyclerView>(R.id.optional_recycler)
        val adapter = list.adapter as BaseQuickAdapter<*, *>
        // Ticks rows 0 and 2 and skips row 1, so the expected "Spam\nOther" holds only the ticked
        // reasons, joined by a newline.
        adapter.getOnItemClickListener()!!.onItemClick(adapter, list, 0)
        adapter.getOnItemClickListener()!!.onItemClick(adapter, list, 2)

        // Each press in these tests follows a one-second clock advance.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        dialog.findViewById<android.view.View>(R.id.btn_no).performClick()
        assertEquals("Spam\nOther", reasons)
        assertFalse(dialog.isShowing)
    }
}

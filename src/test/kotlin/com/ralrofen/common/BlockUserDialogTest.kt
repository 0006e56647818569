package com.ralrofen.common

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.ralrofen.common.data.config.BlockReasonsEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.manager.ItemsCacheManager
import com.ralrofen.libs.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 131, block a member: the ticked reasons go to the block action, one per line. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class BlockUserDialogTest {
    @Test
    fun tickedReasonsAreHandedToTheBlockAction() {
        val app = RuntimeEnvironment.getApplication() as BaseApplication
        ItemsCacheManager.getInstance().blockReasons =
            mutableListOf(BlockReasonsEntity("Spam", "1"), BlockReasonsEntity("Rude", "2"), BlockReasonsEntity("Fake", "3"))
        var reasons: String? = "unset"
        val dialog = BlockUserDialog(app, { reasons = it }, null, {}).apply { show() }
        shadowOf(Looper.getMainLooper()).idle()
        val list = dialog.findViewById<RecyclerView>(R.id.optional_recycler)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()

        dialog.findViewById<android.view.View>(R.id.btn_no).performClick()
        assertEquals("Spam\nFake", reasons)
        assertFalse(dialog.isShowing)
    }
}

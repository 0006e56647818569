package com.ralrofen.user

import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.user.activity.EditHobbiesActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Job 96: a member adds a hobby of their own; it shows in the list and stays on the server. */
@RunWith(RobolectricTestRunner::class)
class HobbiesTest {
    @Test
    fun addsACustomHobby() {
        StandIn.start()
        UserBackend.signIn("ivo")
        ARouter.getInstance().build("/user/edit_hobbies").navigation()
        val page = StandIn.next(EditHobbiesActivity::class.java)
        StandIn.tap(page.findViewById(R.id.lnlAdd))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(com.ralrofen.common.R.id.et_content).setText("Sailing")
        StandIn.tap(dialog.findViewById<Button>(com.ralrofen.common.R.id.bt_save))
        val list = page.findViewById<RecyclerView>(R.id.recycler_customized_tags)
        StandIn.until { list.adapter?.itemCount == 1 }
        assertEquals(1, list.adapter?.itemCount)
        StandIn.launch(signedIn = true)
        ARouter.getInstance().build("/user/edit_hobbies").navigation()
        val again = StandIn.next(EditHobbiesActivity::class.java).findViewById<RecyclerView>(R.id.recycler_customized_tags)
        StandIn.until { again.adapter?.itemCount == 1 }
        assertEquals(1, again.adapter?.itemCount)
    }

    /** A member removes a hobby of their own with the cross on its tag; the server confirms and the tag leaves the list. */
    @Test
    fun deletesACustomHobby() {
        StandIn.start()
        UserBackend.signIn("ida")
        ARouter.getInstance().build("/user/edit_hobbies").navigation()
        val page = StandIn.next(EditHobbiesActivity::class.java)
        StandIn.tap(page.findViewById(R.id.lnlAdd))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(com.ralrofen.common.R.id.et_content).setText("Rowing")
        StandIn.tap(dialog.findViewById<Button>(com.ralrofen.common.R.id.bt_save))
        val list = page.findViewById<RecyclerView>(R.id.recycler_customized_tags)
        StandIn.until { list.childCount == 1 }
        StandIn.tap(list.getChildAt(0).findViewById(R.id.icon_delete))
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById<Button>(com.ralrofen.common.R.id.btn_right))
        StandIn.until { list.adapter?.itemCount == 0 }
        assertEquals(0, list.adapter?.itemCount)
    }
}

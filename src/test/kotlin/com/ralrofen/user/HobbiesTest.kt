package com.ralrofen.user

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.user.activity.EditHobbiesActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** A member adds a hobby of their own; it shows in the list and stays on the server. */
@RunWith(RobolectricTestRunner::class)
class HobbiesTest {
    /** [member] signed in, on the hobbies page, having added [hobby] through its add dialog: the page's custom tag list. */
    private fun added(member: String, hobby: String): RecyclerView {
        StandIn.start()
        UserBackend.signIn(member)
        ARouter.getInstance().build("/user/edit_hobbies").navigation()
        val page = StandIn.next(EditHobbiesActivity::class.java)
        StandIn.tap(page.findViewById(R.id.lnlAdd))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(com.ralrofen.common.R.id.et_content).setText(hobby)
        StandIn.tap(dialog.findViewById<Button>(com.ralrofen.common.R.id.bt_save))
        return page.findViewById(R.id.recycler_customized_tags)
    }

    @Test
    fun addsACustomHobby() {
        val list = added("ivo", "Sailing")
        StandIn.until { list.adapter?.itemCount == 1 }
        assertEquals(1, list.adapter?.itemCount)
        StandIn.launch(signedIn = true)
        ARouter.getInstance().build("/user/edit_hobbies").navigation()
        val again = StandIn.next(EditHobbiesActivity::class.java).findViewById<RecyclerView>(R.id.recycler_customized_tags)
        StandIn.until { again.adapter?.itemCount == 1 }
        assertEquals(1, again.adapter?.itemCount)
    }

    /** A member removes a hobby of their own with the cross on its tag and the dialog's YES; the server confirms and the tag leaves the list. */
    @Test
    fun deletesACustomHobby() {
        val list = added("ida", "Rowing")
        StandIn.until { list.childCount == 1 }
        StandIn.tap(list.getChildAt(0).findViewById(R.id.icon_delete))
        val yes = ShadowDialog.getLatestDialog().findViewById<Button>(com.ralrofen.common.R.id.btn_right)
        assertEquals(list.context.getString(com.ralrofen.common.R.string.label_YES), yes.text.toString())
        StandIn.tap(yes)
        StandIn.until { list.adapter?.itemCount == 0 }
        assertEquals(0, list.adapter?.itemCount)
    }

    /** Spaces typed twice inside a hobby's name are saved as one. */
    @Test
    fun savesAHobbyWithOneSpaceBetweenWords() {
        val list = added("ines", "Sailing  club")
        StandIn.until { list.childCount == 1 }
        assertEquals("Sailing club", list.getChildAt(0).findViewById<TextView>(R.id.checkbox).text.toString())
    }
}

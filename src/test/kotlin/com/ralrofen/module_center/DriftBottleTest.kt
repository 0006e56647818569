package com.ralrofen.module_center

import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.discover.MemberTest
import com.ralrofen.module_center.bottle.DriftBottleActivity
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Drift bottle: a new member opens "My bottles", sees the empty sheet and closes it. */
@RunWith(RobolectricTestRunner::class)
class DriftBottleTest : MemberTest() {
    @Test
    fun showsAnEmptyMyBottlesSheet() {
        Center.signIn("bea")
        val page = Center.open(31, DriftBottleActivity::class.java)
        StandIn.tap(page.findViewById(R.id.bottleMine))
        StandIn.until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog()
        val list = Center.views(sheet.window!!.decorView).filterIsInstance<DataLoadingView>().first()
        StandIn.until { list.currentState == DataLoadingView.TYPE_EMPTY }
        StandIn.tap(Boards.labelled(sheet.window!!.decorView, page.getString(com.ralrofen.common.R.string.label_cancel))!!)
        assertFalse(sheet.isShowing)
    }
}

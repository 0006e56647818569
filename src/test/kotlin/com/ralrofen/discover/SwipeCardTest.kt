package com.ralrofen.discover

import android.app.Dialog
import androidx.fragment.app.Fragment
import backend.now
import com.ralrofen.common.dialog.MatchDialog
import com.ralrofen.common.manager.showedToday
import com.alibaba.android.arouter.launcher.ARouter
import fragment.CardFragment
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn
import widget.swipeFlingView.SwipeFlingView

/** Job 18: a like on the top card is stored by the server, and a mutual like shows the match. */
@RunWith(RobolectricTestRunner::class)
class SwipeCardTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun likingACardWhoLikedMeIsAMatch() {
        StandIn.launch()
        val me = Members.add("cleo", gender = 2, seeking = 4)
        val fan = Members.add("kim", gender = 4, seeking = 2)
        synchronized(Members.server.lock) {
            me.photos.add(linkedMapOf("attachId" to "cleo1", "url" to "", "status" to 1))
            Members.server.likes[fan.id to me.id] = now()
            Members.server.config["serviceConfig"] = linkedMapOf<String, Any?>()
        }
        Members.signIn(me)
        showedToday("KEY_DISCOVER_LOCATION_PERMISSION_REMIND(user_id)", true)

        val spark = Members.host(ARouter.getInstance().build("/spark/spark").navigation() as Fragment)
        fun card() = spark.childFragmentManager.fragments.filterIsInstance<CardFragment>().firstOrNull()
        // Few cards: the app offers to widen the search first; the cards show once that closes.
        StandIn.until { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog()?.dismiss()
        StandIn.until { card()?.view?.findViewById<SwipeFlingView>(R.id.sfvCard)?.childCount ?: 0 > 0 }
        StandIn.tap(card()!!.requireView().findViewById(R.id.ivLike))
        StandIn.until { (me.id to fan.id) in Members.server.likes && ShadowDialog.getLatestDialog() is MatchDialog }

        assertTrue((me.id to fan.id) in Members.server.likes)
        assertTrue((ShadowDialog.getLatestDialog() as Dialog) is MatchDialog)
    }
}

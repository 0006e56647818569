/*
 * Sets premium winks in the server's profile options and waits until TypeConfig has them. It then
 * opens WinkDialog from a signed-in gold member toward another member and picks the first premium
 * wink. After sending from the dialog that the pick opens, it looks on the server for exactly one
 * message to the receiver with the wink's type and name.
 */
package com.ralrofen.common

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.facebook.drawee.backends.pipeline.Fresco
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.WinkDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Send a premium wink: the chosen wink goes out by httpSendMessage and the dialog closes. */
@RunWith(RobolectricTestRunner::class)
class WinkDialogTest {
    @Test
    fun premiumWinkIsSentToTheMember() {
        // signUp signs in, so the later winkann is the signed-in sender and winkbea only the
        // receiver.
        val bea = TestBackend.signUp("winkbea")
        TestBackend.signUp("winkann", member = 1)
        // The premium winks shown are those the server's profile options list (getProfileOption).
        TestBackend.server.config["profileOptions"] = mapOf("premiumWinkInfo" to
            listOf(mapOf("id" to "2", "name" to "hello", "display_name" to "Hello", "url" to TestBackend.server.baseUrl + "files/none", "displayed" to true)),
            "gender" to listOf(mapOf("key" to 1, "value" to "Man"), mapOf("key" to 2, "value" to "Woman")))
        // Waits until the profile options above have been loaded into TypeConfig, so the dialog's
        // premium list is not empty.
        TestBackend.awaitMain { TypeConfig.instance.getPremiumWink().isNotEmpty() }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The guard keeps a later test in the same process from initializing Fresco again.
        if (!Fresco.hasBeenInitialized()) Fresco.initialize(activity.application)
        val dialog = WinkDialog(activity, ListUserEntity(userId = bea.userId), {}, activity.supportFragmentManager, activity.lifecycle)
            .apply { show() }
        shadowOf(Looper.getMainLooper()).idle()
        val list = dialog.findViewById<RecyclerView>(R.id.rv_premium_wink)
        val adapter = list.adapter as BaseQuickAdapter<*, *>
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // Picks the only premium wink, "hello", at position 0.
        adapter.getOnItemClickListener()!!.onItemClick(adapter, list, 0)
        shadowOf(Looper.getMainLooper()).idle()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // The send button is looked up on the latest dialog shown, the one the item click opened,
        // and not on WinkDialog itself.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_send_premium_wink).performClick()

        // The send is answered on another thread; the wink dialog closes once it returns.
        TestBackend.awaitMain { !dialog.isShowing }
        // single throws unless exactly one message goes from someone other than winkbea to
        // winkbea.
        val sent = TestBackend.server.messages.values.flatten().single { it["from_uid"] != bea.userId && it["to_uid"] == bea.userId }
        assertEquals(59, sent["type_id"])
        // The wink's name from the profile options travels inside x_info.
        assertEquals(true, (sent["x_info"] as String).contains("hello"))
        assertFalse(dialog.isShowing)
    }
}

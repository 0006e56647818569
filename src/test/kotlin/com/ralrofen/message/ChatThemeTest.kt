package com.ralrofen.message

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.message.activity.ChatSelectOriginThemeActivity
import com.ralrofen.message.activity.ChatSelectThemeActivity
import com.ralrofen.payment.activity.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.StandIn

/** Job 30: a member with a plan sets a wallpaper on a conversation; one without is sent to the paywall instead. */
@RunWith(RobolectricTestRunner::class)
class ChatThemeTest {
    private fun View.textViews(): List<TextView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).textViews() } else listOfNotNull(this as? TextView)

    private fun RecyclerView.click(match: (ChatBackgroundListEntity) -> Boolean) {
        @Suppress("UNCHECKED_CAST") val adapter = adapter as BaseQuickAdapter<ChatBackgroundListEntity, *>
        MessageBackend.waitFor { adapter.data.any(match) }
        adapter.getOnItemClickListener()!!.onItemClick(adapter, this, adapter.data.indexOfFirst(match))
    }

    /** Opens the theme screen of a chat with [other], then the wallpapers, picks the second one and taps Save. */
    private fun pickAndSave(other: String): ChatSelectOriginThemeActivity {
        StandIn.routes()
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatSelectThemeActivity::class.java).putExtra("CHAT_USER_NAME_ID", other)
            .putExtra("CHAT_USER_NAME_BACKGROUND_ATTACH_ID", "")
        val entrance = Robolectric.buildActivity(ChatSelectThemeActivity::class.java, intent).setup().get()
        entrance.findViewById<RecyclerView>(R.id.rvChatSearchList).click { it.type == 1 }
        val themes = StandIn.next(ChatSelectOriginThemeActivity::class.java)
        themes.findViewById<RecyclerView>(R.id.rvChatSearchList).click { it.attachId == "wallpaper_2" }
        val save = themes.window.decorView.textViews().first { it.text.toString().equals("save", true) }
        assertTrue(save.isEnabled)
        StandIn.tap(save)
        return themes
    }

    @Test
    fun memberWithAPlanSetsTheWallpaper() {
        val (me, _) = MessageBackend.account("themegold")
        val (other, _) = MessageBackend.account("themeother")
        MessageBackend.session(me, member = 1)
        val themes = pickAndSave(other.id)
        MessageBackend.waitFor { themes.isFinishing }
        assertEquals("wallpaper_2", MessageBackend.server.messageRoutes.wallpaper(me.id, other.id))
    }

    @Test
    fun memberWithoutAPlanIsSentToThePaywall() {
        val (me, _) = MessageBackend.account("themefree")
        val (other, _) = MessageBackend.account("themeother")
        MessageBackend.session(me)
        pickAndSave(other.id)
        StandIn.started(PaymentActivity::class.java)
        assertNull(MessageBackend.server.messageRoutes.wallpaper(me.id, other.id))
    }
}

/*
 * Runs the video cover picker under Robolectric. Three solid-colour frames are registered for a 3
 * s video, and the picker is opened by route. The test then taps the third frame's row and presses
 * Done, and expects the ChangeCoverEvent bitmap to be the blue one. The test subscribes to the
 * event bus only around the taps, so onCover records only events posted meanwhile.
 */
package com.ralrofen.agora

import activity.ChooseCover4VideoActivity
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.event.ChangeCoverEvent
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.record_video.R
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import start.StandIn

/** The frame tapped on the cover screen is the cover handed back to the moment being posted. */
@RunWith(RobolectricTestRunner::class)
class ChooseCoverTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    private var cover: Bitmap? = null

    @Subscribe
    fun onCover(event: ChangeCoverEvent) { cover = event.bitmap }

    @Test
    fun tappedFrameBecomesTheCover() {
        val path = "/sdcard/moment.mp4"
        // A 3000 ms duration matches the three frames registered below at 0, 1 and 2 s, which the
        // wait for three items expects.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        listOf(Color.RED, Color.GREEN, Color.BLUE).forEachIndexed { i, color ->
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                .also { ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), i * 1_000_000L, 512.dp2Px(), 512.dp2Px(), it) }
        }
        val start = StandIn.launch()
        // AddMomentActivity2 opens the cover screen so.
        go("/videoCover/select", start) { withString("video_path", path) }
        val screen = StandIn.next(ChooseCover4VideoActivity::class.java)
        val covers = screen.findViewById<RecyclerView>(R.id.rvCovers)
        // Both conditions are needed: a count of three alone does not mean position 2 has a
        // laid-out holder to tap.
        StandIn.until { covers.adapter?.itemCount == 3 && covers.findViewHolderForAdapterPosition(2) != null }

        EventBusHelper.register(this)
        StandIn.tap(covers.findViewHolderForAdapterPosition(2)!!.itemView)
        StandIn.tap(screen.findViewById(R.id.btDone))
        EventBusHelper.unregister(this)

        assertEquals(Color.BLUE, cover!!.getPixel(0, 0))
    }
}

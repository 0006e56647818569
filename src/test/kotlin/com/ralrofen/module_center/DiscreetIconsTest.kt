/*
 * Checks that picking another app icon works by switching which launcher activity alias is enabled
 * in the package manager. The test signs in a member, opens the icon page, taps the entry whose
 * iconId is 3 and confirms the dialog's right button. It then reads back the enabled state of both
 * aliases, what the launcher intent resolves to, and the row's check drawable.
 */
package com.ralrofen.module_center

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.discover.MemberTest
import com.ralrofen.module_center.discreet.DiscreetIconsActivity
import com.ralrofen.module_center.discreet.DiscreetIconsAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** The app's icon is disguised by switching the launcher alias it starts from. */
@RunWith(RobolectricTestRunner::class)
class DiscreetIconsTest : MemberTest() {
    @Test
    fun switchesTheLauncherAlias() {
        Center.signIn("dora")
        val page = Center.open(36, DiscreetIconsActivity::class.java)
        val icons = page.findViewById<RecyclerView>(R.id.rv_icons)
        // The position is looked up by iconId rather than assumed, so the tapped row is icon 3
        // whatever order the adapter holds; indexOfFirst gives -1 when nothing matches.
        val third = (icons.adapter as DiscreetIconsAdapter).data.indexOfFirst { it.iconId == 3 }
        StandIn.tap(Boards.row(icons, third))
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.btn_right))

        val pm = page.packageManager
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(ComponentName(page, "com.ralrofen.app.DiscreetIcon3")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(ComponentName(page, "com.ralrofen.app.DiscreetDefault")))
        // Resolving MAIN/LAUNCHER within the package proves that only the new alias answers, so
        // the disabled default no longer shows as a second launcher entry.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(page.packageName)
        assertEquals(listOf("com.ralrofen.app.DiscreetIcon3"), pm.queryIntentActivities(launcher, 0).map { it.activityInfo.name })
        // The row is fetched again after the tap so its check image reflects the rebound state.
        val check = Boards.row(icons, third).findViewById<ImageView>(R.id.iv_check)
        // createdFromResId identifies the drawable by the resource it was loaded from, so the
        // selected checkbox can be compared by id.
        assertEquals(com.ralrofen.common.R.drawable.icon_checkbox_selected, shadowOf(check.drawable).createdFromResId)
    }
}

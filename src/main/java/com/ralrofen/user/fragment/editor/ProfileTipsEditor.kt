/*
 * On attach, shows a one-time dialog about the custom album feature if has_custom_album is true
 * and the stored flag is still false. Confirm opens the manage-photo route and logs an analytics
 * event, while cancel does nothing.
 */
package com.ralrofen.user.fragment.editor

import androidx.fragment.app.Fragment
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R as UserR

class ProfileTipsEditor(root: Fragment) : BaseEditor(root) {
    override fun attach() {
        val showedCustomAlbumTip: Boolean = SharedPreferenceUtil.get(SHOWED_CUSTOM_ALBUM_TIP, false)
        if (boolean__4(R.bool.has_custom_album) && !showedCustomAlbumTip) {
            // The dialog cannot be closed by tapping outside, so it stays open until one of its
            // two buttons is pressed.
            CustomAlertDialog(requireContext(),
                content = string(UserR.string.label_custom_feature_tip),
                leftText = string(R.string.label_cancel),
                rightText = string(R.string.label_confirm),
                canceledOutSide = false,
                rightAction = {
                    "/user/managePhoto".go {
                        withInt("photo_type", 15)
                    }
                    AnalysisHelper.logEvent("custom_photo_album_pop_click")
                },
                cancelAction = {}).show()
            // The flag is saved right after show(), not from a button action, so later attaches
            // skip the dialog whichever button is chosen.
            SharedPreferenceUtil.put(SHOWED_CUSTOM_ALBUM_TIP, true)
        }
    }

    companion object {
        private const val SHOWED_CUSTOM_ALBUM_TIP = "showedCustomAlbumTip"
    }
}

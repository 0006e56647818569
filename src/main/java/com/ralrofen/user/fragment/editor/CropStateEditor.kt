/*
 * Shows a crop guide dialog when the server asks for it. attach checks the need_photo_crop flag
 * and a non-empty avatar, then queries getShowPopupStatus(1). When the returned status is 1, it
 * shows CropGuideDialog and sends setShowPopUpStatus(1, 0).
 */
package com.ralrofen.user.fragment.editor

import androidx.fragment.app.Fragment
import com.ralrofen.common.R
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.user.dialog.CropGuideDialog

class CropStateEditor(root: Fragment) : BaseEditor(root) {

    override fun attach() {
        // Reads userInfo, so a user must have existed when the editor was built.
        if (R.bool.need_photo_crop.boolean__4() && userInfo.avatar.isNotEmpty()) {
            getCropStatus()
        }
    }

    private fun getCropStatus() {
        ApiService.api.getShowPopupStatus(1).compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    owner = requireOwner(),
                    onSuccess = { data ->
                        if (data.status == 1) {
                            CropGuideDialog(requireContext()).show()
                            // Sent right after show, not when the dialog is dismissed, so it goes
                            // out even if the dialog is closed at once.
                            updateCropStatus()
                        }
                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                    },
                    {}
                )
            )
    }

    private fun updateCropStatus() {
        ApiService.api.setShowPopUpStatus(1, 0).compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    owner = requireOwner(),
                    onSuccess = {

                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                    },
                    {}
                )
            )
    }
}

package adapter

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.copyToAlbum
import com.ralrofen.common.R as CommonR
import java.io.File

/**
 * Saves the dating gallery card's picture, fetched as a file, to the album of the app, and tells
 * the user so.
 */
open class DatingGalleryTarget(private val view: View) : CustomTarget<File>() {
    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        resource.copyToAlbum(view.context, "${resource.name}.jpg", string(CommonR.string.app_name))
        ToastUtils.textToast(string(CommonR.string.label_picture_saved_album), toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}

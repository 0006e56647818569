/*
 * Shows the prompt for a user without a public photo: a note with a tappable service-agreement
 * link, a warning when the photo limit is reached, and two views that open the add-photo route.
 * The route receives photo type 1 and the open-from key that SparkFragment filters on. The chosen
 * photos therefore come back through that fragment's SelectedMutablePhotoEvent handler, which
 * starts the upload.
 */
package fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.spark.R

class UploadPhotoFragment : BaseFragment() {

    private val uploadButton: Button by bind(R.id.upload_photo_bottom)
    private val uploadDesTv: TextView by bind(R.id.upload_des_tv)
    private val uploadTips: TextView by bind(R.id.upload_des_tv_note)
    private val uploadImage: ThemeImageView by bind(R.id.upload_btn)

    /**
     * Overwritten in initView from the cached user before it is read.
     */
    private var publicPhotos: List<PhotoEntity> = arrayListOf()
    override val layoutResId: Int get() = R.layout.item_card_upload_photo

    override fun initView(root: View) {

        //服务协议跳转颜色
        val blueColor = color(com.ralrofen.common.R.color.text_theme)
        // Built from three pieces. Only the middle one, the agreement label, gets the theme color
        // and a click that opens the agreement page in a browser titled with the same label.
        buildSpannableString(uploadTips) {
            addText(string(com.ralrofen.common.R.string.Upload_a_photo_to_get_start3), false)
            addText(string(com.ralrofen.common.R.string.label_service_agreement), true) {
                config(blueColor, true, false) {
                    jumpPhoneBrowser(requireContext(),
                            "https://www.app-site.example/" + string(com.ralrofen.common.R.string.serviceAgreement_url),
                            title = string(com.ralrofen.common.R.string.label_service_agreement))
                }
            }
            addText(string(com.ralrofen.common.R.string.Upload_a_photo_to_get_start4), true)
        }

        // The !! throws if no user or photo list is cached when the view is built.
        publicPhotos = UserManager.getInstance().user?.photos!!
        // Warns when the remaining slots (private_album_num minus the current count) drop below 1.
        // For example, a limit of 6 with 6 photos leaves 0 and shows the toast. This is only a
        // warning; the clicks below still open the picker.
        if (int(com.ralrofen.common.R.integer.private_album_num) - publicPhotos.size < 1) {
            //照片数量已达上限
            ToastUtils.textToast(string(com.ralrofen.common.R.string.no_more_has_max))
        }

        // The button and the image share one flow: ask for photo permission, then open the route.
        // The analytics event is logged on each click, outside the permission callback.
        arrayOf(uploadButton, uploadImage).clicks {
            PermissionHelper.requestByPhoto(requireContext()) {
                go("/common/addPhoto") {
                    // support_edit follows the need_photo_crop config flag. photo_type 1 and the
                    // open-from key must stay in step with the checks in SparkFragment's event
                    // handlers, or the selection will not be uploaded.
                    withBoolean("text_show", false)
                        .withBoolean("support_mutable", true)
                        .withBoolean("support_edit", boolean(com.ralrofen.common.R.bool.need_photo_crop))
                        .withBoolean("show_bottom_tip", true)
                        .withBoolean("edit_need_caption", true)
                        .withInt("photo_type", 1)//公共头像
                        .withString(
                            "add_photo_open_from_key",
                            "add_photo_from_spark_page"
                        )
                }
            }
            AnalysisHelper.logEvent("Discover_Spark_Upload_Photo")
        }

        // 固定字体大小,不随系统字体配置变化
        keepOriginTextSize(uploadButton, 14f)
        keepOriginTextSize(uploadDesTv, 15f)
        keepOriginTextSize(uploadTips, 15f)
    }

}

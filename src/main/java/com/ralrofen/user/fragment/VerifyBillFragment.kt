/*
 * Runs a screen where the user picks up to three proof images, watches a running count and uploads
 * them. The tip layout and the count wording depend on the integer passed under
 * Income_Verify_Type. Tapping a grid cell asks for photo permission and opens the gallery route
 * with request code 10001. onActivityResult then rebuilds the photos list from the returned
 * selection and calls verifyInfo, which refreshes the count and the Continue button. Continue
 * compresses the chosen files, uploads them as multipart parts and posts the returned attachment
 * ids to the activity-scoped view model.
 */
package com.ralrofen.user.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.dialog.PreviewPhotoDialog
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.fragmentNavigation
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.router.with
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.GalleryAdapter
import com.ralrofen.user.viewmodel.UserCertifiedViewModel

/**
 * Any change to photos must be followed by verifyInfo, so that the count text and the Continue
 * button match the list.
 */
class VerifyBillFragment : BaseFragment() {

    override val layoutResId get() = R.layout.fragment_verify_bill
    private val ivVerifyPicture: ImageView by bind(R.id.ivVerifyPicture)
    private val rvVerifyIncome: RecyclerView by bind(R.id.rv_verify_income_image)
    private val tvNoteStr: TextView by bind(R.id.tv_note)
    private val tvUploadTips: TextView by bind(R.id.tv_upload_pic)
    private val tvPhotoCount: TextView by bind(R.id.tv_pic_count)
    private val btnContinue: Button by bind(R.id.btn_continue)

    private val groupMillionTips: Group by bind(R.id.group_million_tip)
    private val groupIncomeExample: Group by bind(R.id.group_income_example)

    /**
     * Holds the picked assets plus one entry whose path is photo_placeHolder; every consumer
     * filters that entry out, and counts subtract one for it.
     */
    private var photos: ArrayList<AssetEntity> = arrayListOf()
    /**
     * Uses the same cap that toPhoto passes to the gallery, so the grid and the picker agree on
     * three images.
     */
    private var photoAdapter = GalleryAdapter(INCOME_VERIFY_IMAGE_MAX_COUNT, true)

    /**
     * Scoped to the host activity, so the ids posted after an upload are visible to whatever else
     * observes that activity's view model.
     */
    private val viewModel: UserCertifiedViewModel by activityViewModels()

    /**
     * Stays -1 when arguments are null or lack the key; that value takes the else branch in
     * initTips and the net-assets wording elsewhere.
     */
    private var verifyType: Int = -1

    private val tvMillionTipFirst: TextView by bind(R.id.tv_million_tip_first)
    private val tvMillionTipSecond: TextView by bind(R.id.tv_million_tip_second)
    private val groupAnnualIncomeTip: Group by bind(R.id.group_annual_income_tip)

    override fun initView(root: View) {
        verifyType = arguments?.getInt("Income_Verify_Type", -1) ?: -1
        ivVerifyPicture.click {
            PreviewPhotoDialog(
                requireContext(),
                resId = com.ralrofen.common.R.drawable.income_simple
            ).show()
        }
        btnContinue.click { uploadIncomePhoto() }
        initTips()
        // Starts the count at 0 before any image is chosen; type 0 selects the annual-income
        // wording and any other value the net-assets wording.
        tvPhotoCount.text =
            string(
                if (verifyType == 0)
                    R.string.upload_proof_of_annual_income
                else
                    R.string.upload_proof_of_net_assets, 0
            )
        initPhotos()
        initNote()
    }

    private fun initTips() {
        // Type 0 hides the example group and fills both tip lines with annual-income text, type 4
        // shows only the upload label, and every other value shows both tip groups with their
        // layout text.
        when (verifyType) {
            0 -> {
                groupIncomeExample.gone()
                groupAnnualIncomeTip.visible()
                tvMillionTipFirst.text = string(R.string.string_annual_income_tip_first)
                tvMillionTipSecond.text = string(R.string.string_annual_income_tip_second)
            }
            4 -> {
                tvUploadTips.visible()
                tvUploadTips.text = string(R.string.label_identity)
            }
            else -> {
                groupAnnualIncomeTip.visible()
                groupMillionTips.visible()
            }
        }
    }

    private fun toPhoto() {
        PermissionHelper.requestByPhoto(requireContext()) {
            // The gallery opens only inside the permission callback, and its result comes back to
            // onActivityResult under request code 10001.
            fragmentNavigation(
                ARouter.getInstance().build("/common/gallery")
                    .with {
                        withBoolean("text_show", false)
                        withBoolean("show_bottom_tip", false)
                        withBoolean("review_show", false)
                        withInt("max_selected_size", INCOME_VERIFY_IMAGE_MAX_COUNT)
                        // Pre-selects the current images without the placeholder, so reopening the
                        // picker keeps the earlier choice.
                        withParcelableArrayList("selected_assets",
                            arrayListOf<AssetEntity>().also { list ->
                                list.addAll(photos.filter { it.path != "photo_placeHolder" })
                            })
                        // Restricts the picker to asset type 1, the same type onActivityResult
                        // checks before accepting a selection.
                        withIntegerArrayList("select_type", arrayListOf(1))
                    },
                10001
            )
        }
    }

    private fun initPhotos() {
        // At this point the list is empty, so the placeholder is its only element.
        photos.add(0, AssetEntity("photo_placeHolder"))
        with(rvVerifyIncome) {
            addGridItemDecoration(
                8.dp2Px(),
                8.dp2Px(),
                includeTop = true,
                includeBottom = true
            )
            // Three columns match the three-image cap, so a full selection plus the placeholder
            // wraps to a second row.
            layoutManager = GridLayoutManager(activity, 3)
            photoAdapter.setList(photos)
            photoAdapter.setItemClick {
                toPhoto()
            }
            // Removes the same object from both the adapter and photos, then recounts so the
            // button state follows the deletion.
            photoAdapter.setDeleteClick {
                photoAdapter.remove(it)
                photos.remove(it)
                verifyInfo()
            }
            adapter = photoAdapter
        }

        // Replaces the layout manager with a fresh three-column grid and sets the adapter again.
        with(rvVerifyIncome) {
            layoutManager = GridLayoutManager(requireContext(), 3)
            adapter = photoAdapter
            // The 5dp spacing is added only when the list has no decoration yet.
            if (itemDecorationCount == 0) addGridItemDecoration(
                5.dp2Px(),
                5.dp2Px()
            )
        }
    }

    private fun handleIncomeImage() {
        Glide.with(this).asBitmap().load(com.ralrofen.common.R.drawable.income_simple).into(object :
            CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // Three fifths of the screen width, for example 1080 / 5 * 3 = 648 pixels.
                val height = ScreenUtil.getScreenWidth().div(5).times(3)
                // Trims 4 pixels from the left and 4 from the right; the source must be at least 4
                // + height pixels tall or createBitmap throws.
                val bitmap = Bitmap.createBitmap(resource, 4, 4, resource.width.minus(8), height)
                val canvas = android.graphics.Canvas(bitmap)
                val rectF = RectF()
                rectF.left = 0f
                rectF.right = bitmap.width.toFloat()
                rectF.top = 0f
                rectF.bottom = bitmap.height.toFloat()
                val paint = android.graphics.Paint()
                paint.color = Color.BLACK
                paint.isAntiAlias = true
                paint.strokeWidth = 2f
                paint.style = Paint.Style.STROKE
                // Draws a 2-pixel black rounded outline with a 20-pixel corner radius around the
                // cropped image.
                canvas.drawRoundRect(rectF, 20f, 20f, paint)
                ivVerifyPicture.setImageBitmap(bitmap)

            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }

        })
    }

    private fun verifyInfo() {
        tvPhotoCount.text =
            string(
                if (verifyType == 0)
                    R.string.upload_proof_of_annual_income
                else
                    R.string.upload_proof_of_net_assets, photos.size - 1
            )
        // Continue is enabled only when at least one real image remains after the placeholder is
        // dropped.
        val enable = with(photos.filter { it.path != "photo_placeHolder" }) {
            isNotEmpty()
        }
        btnContinue.isEnabled = enable
        btnContinue.setTextColor(
            color(if (enable) com.ralrofen.common.R.color.text_theme else com.ralrofen.common.R.color.button_disable_bg)
        )
    }

    private fun uploadIncomePhoto() {
        showLoading()

        // Only real file paths are compressed; the callback receives a multipart builder whose
        // parts become the upload request.
        CompressorPhoto()
            .startByBody(this, photos.filter { it.path != "photo_placeHolder" }.map { it.path }) {
                // On success the attachment ids are joined with the default ", " separator, e.g.
                // two items give "a1, b2"; on error the message is toasted and the loading state
                // is dismissed.
                ApiService.api.uploadFile(it.build().parts.toMutableList())
                    .compose(RxUtil.ioMain())
                    .subscribe(
                        HttpResultSubscriber(
                            onSuccess = { list ->
                                viewModel.incomeInfoSuccess.value =
                                    list.joinToString { item -> item.attachId }
                            },
                            onError = { e ->
                                ToastUtils.textToast(e.message)
                                dismissLoading()
                            }
                        )
                    )
            }
    }

    private fun initNote() {
        val color = color(com.ralrofen.common.R.color.text_theme)
        tvNoteStr.buildSpannableString {
            addText("NOTE:\n", false)
            addText(
                string(R.string.new_tips_info_verify_id_1, string(com.ralrofen.common.R.string.setting_about_copyRight_since)),
                false
            )
            // Opens the policy page in the phone's browser, building the address from a fixed
            // prefix and a string resource.
            addText(string(com.ralrofen.common.R.string.setting_title_policy), true) {
                config(color, true, false, onClick = {
                    jumpPhoneBrowser(
                        requireContext(),
                        "https://www.app-site.example/" + string(com.ralrofen.common.R.string.privacyPolicy_url),
                        string(com.ralrofen.common.R.string.label_privacy_policy)
                    )
                })
            }
            addText("and", true)
            // Routes inside the app to the privacy settings screen instead of opening a browser.
            addText(string(com.ralrofen.common.R.string.privacyPolicy_title), true) {
                config(color, true, false, onClick = {
                    go("/setting/privacy_safe_guarder")
                })
            }
            addText(".", false)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores every other request code and any cancelled picker.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            val result = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
            if (null != result && result.isNotEmpty()) {
                // Only the first item's type is checked; a type-1 selection replaces the whole
                // list, and any other type leaves photos unchanged.
                if (result.first().type == 1) {
                    photos.clear()
                    photos.add(0, AssetEntity("photo_placeHolder"))
                    // Insert the selection before the placeholder so it stays last
                    photos.addAll(photos.lastIndex, result)
                    photoAdapter.setList(photos)
                }
            }
            // Runs for every accepted result, including an empty one, so the count always reflects
            // the current list.
            verifyInfo()
        }
    }


    companion object {
        /**
         * Caps both the grid adapter and the gallery's max_selected_size.
         */
        private const val INCOME_VERIFY_IMAGE_MAX_COUNT = 3
    }
}

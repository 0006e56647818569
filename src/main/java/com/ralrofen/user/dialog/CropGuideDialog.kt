/*
 * Shows a non-cancelable guide on cropping photos as a two-page banner with a circle indicator,
 * which can be closed only through the close icon. The banner's data are the page indices 0 and 1,
 * which onBindView uses to index three parallel lists of image, title and subtitle resources.
 * onStart sets the window height each time the dialog starts.
 */
package com.ralrofen.user.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.indicator.CircleIndicator

/**
 * 裁剪照片引导弹框
 */
class CropGuideDialog(
    context: Context,
) : AlertDialog(context, R.style.MoreDialog) {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rootView = View.inflate(context, com.ralrofen.user.R.layout.dialog_crop_guide, null)
        val banner = rootView.findViewById<Banner<Int, CropBannerAdapter>>(com.ralrofen.user.R.id.banner)
        rootView.findViewById<ImageView>(com.ralrofen.user.R.id.iv_close).click {
            this.dismiss()
        }
        // Each value is an index into title, sub and image. Adding a page needs a new index here
        // and an entry in all three lists, or onBindView goes out of range.
        banner.setAdapter(CropBannerAdapter(mutableListOf(0, 1)))
        banner.setIndicator(CircleIndicator(banner.context))
        setContentView(rootView)
        // Back presses and outside taps do not dismiss the dialog; only iv_close does.
        setCancelable(false)
        Flog.d("onCreate==${javaClass.name}")
    }

    override fun onStart() {
        super.onStart()
        this@CropGuideDialog.window?.run {
            // The height is 70% of the screen height, truncated: a 2000-pixel screen gives 1400.
            attributes.height = (ScreenUtil.screenHeight * 0.7).toInt()
        }
    }

    //自定义你的Holder，泛型是实体类
    inner class CropBannerAdapter(datas: MutableList<Int>) : BannerAdapter<Int, CropBannerAdapter.CropBannerAdapterHolder>(datas) {

        //创建ViewHolder，可以用viewType这个字段来区分不同的ViewHolder
        override fun onCreateHolder(parent: ViewGroup, viewType: Int): CropBannerAdapter.CropBannerAdapterHolder {
            // As an inner class, the adapter inflates with the dialog's context; passing false
            // leaves adding the view to the banner.
            val view = UIHelper.inflate(context, com.ralrofen.user.R.layout.item_crop_guide_banner, parent, false);
            return CropBannerAdapterHolder(view)
        }

        override fun onBindView(holder: CropBannerAdapterHolder, data: Int, position: Int, size: Int) {
            holder.ivCropSimple.setImageResource(image[data])
            holder.tvCropTitle.text = string(title[data])
            holder.tvCropSub.text = string(sub[data])
        }

        private val title = listOf<Int>(com.ralrofen.user.R.string.label_crop_guide0, com.ralrofen.user.R.string.label_crop_guide1)

        private val sub = listOf<Int>(com.ralrofen.user.R.string.label_crop_guide_sub0, com.ralrofen.user.R.string.label_crop_guide_sub1)

        private val image = listOf<Int>(com.ralrofen.user.R.drawable.image_crop_guide0, com.ralrofen.user.R.drawable.image_crop_guide1)


        //也可以这样继承，使ViewHolder和Item布局更方便
        inner class CropBannerAdapterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            // Each view is looked up once per holder and reused on every bind.
            val ivCropSimple: ImageView = itemView.findViewById(com.ralrofen.user.R.id.iv_crop_simple)
            val tvCropTitle: TextView = itemView.findViewById(com.ralrofen.user.R.id.tv_crop_title)
            val tvCropSub: TextView = itemView.findViewById(com.ralrofen.user.R.id.tv_crop_sub)

        }

    }

}

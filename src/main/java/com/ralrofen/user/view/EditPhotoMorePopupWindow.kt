/*
 * A dropdown popup menu of photo actions. Each item passes the tapped TextView to the caller's
 * ItemClickLister and then closes the popup. The two visibility methods choose which actions
 * appear for the caller's context. Both are safe to call only after construction, because the item
 * fields are bound in init. On API 24 each show call first clamps the popup height to the space
 * below the anchor.
 */
package com.ralrofen.user.view

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

class EditPhotoMorePopupWindow(mContext: Context, onItemClickListener: ItemClickLister) : PopupWindow(mContext) {
    /**
     * Set once in init from the constructor argument; every item handler reports to it.
     */
    private var onItemClickListener: ItemClickLister

    /**
     * All item fields are bound in init before initListener runs, and the visibility methods
     * depend on them being bound.
     */
    private lateinit var mPublicPhoto: TextView
    private lateinit var mPrivatePhoto: TextView
    private lateinit var mDefaultPhoto: TextView
    private lateinit var mEditCaption: TextView
    private lateinit var mEditPhoto: TextView
    private lateinit var mReUpload: TextView
    private lateinit var mDeletePhoto: TextView

    /**
     * Example: with a screen height of 1920 px and an anchor whose visible bottom is at 300 px,
     * the height becomes 1620. This assignment replaces the WRAP_CONTENT set in init for every
     * later show.
     */
    override fun showAsDropDown(anchorView: View, xoff: Int, yoff: Int) {
        // On API 24, limit the height to the space below the anchor
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            val rect = Rect()
            anchorView.getGlobalVisibleRect(rect)
            height = anchorView.resources.displayMetrics.heightPixels - rect.bottom
        }
        super.showAsDropDown(anchorView, xoff, yoff)
    }

    /**
     * The one-argument overload is overridden separately, so it applies the same API 24 height
     * clamp before showing.
     */
    override fun showAsDropDown(anchor: View) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            val rect = Rect()
            anchor.getGlobalVisibleRect(rect)
            height = anchor.resources.displayMetrics.heightPixels - rect.bottom
        }
        super.showAsDropDown(anchor)
    }

    /**
     * The content view is assigned before it is measured. A transparent background together with
     * focusable and outside-touchable lets a touch outside the window dismiss it.
     */
    init {
        this.onItemClickListener = onItemClickListener
        setAnimationStyle(R.style.EditPhotoDialogPopWinAnimStyleRight)
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.popup_window_more, null)
        contentView = view
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(0))
        isOutsideTouchable = true

        mDefaultPhoto = view.findViewById(R.id.tvDefaultPhoto)
        mPrivatePhoto = view.findViewById(R.id.tvMakePrivatePhoto)
        mPublicPhoto = view.findViewById(R.id.tvMakePublicPhoto)
        mEditCaption = view.findViewById(R.id.tvEditCaption)
        mDeletePhoto = view.findViewById(R.id.tvDeletePhoto)
        mEditPhoto = view.findViewById(R.id.tvEditPhoto)
        mReUpload = view.findViewById(R.id.tvReUpload)

        // The edit item is made visible only when this resource flag is true; otherwise it keeps
        // the visibility the layout gives it.
        if (boolean(com.ralrofen.common.R.bool.need_photo_crop)) {
            mEditPhoto.visible()
        }
        initListener()
    }

    /**
     * Each handler calls the listener before dismissing, so the listener runs while the popup is
     * still showing.
     */
    private fun initListener() {
        mDefaultPhoto.click {
            onItemClickListener.onClick(mDefaultPhoto)
            dismiss()
        }
        mPrivatePhoto.click {
            onItemClickListener.onClick(mPrivatePhoto)
            dismiss()
        }
        mPublicPhoto.click {
            onItemClickListener.onClick(mPublicPhoto)
            dismiss()
        }
        mEditCaption.click {
            onItemClickListener.onClick(mEditCaption)
            dismiss()
        }
        mDeletePhoto.click {
            onItemClickListener.onClick(mDeletePhoto)
            dismiss()
        }
        mEditPhoto.click {
            onItemClickListener.onClick(mEditPhoto)
            dismiss()
        }
        mReUpload.click {
            onItemClickListener.onClick(mReUpload)
            dismiss()
        }
    }

    /**
     * The callback receives the tapped TextView itself, so a caller tells actions apart by the
     * view, for example by its id.
     */
    interface ItemClickLister {
        fun onClick(v: View)
    }

    /**
     * type 1 头像
     *      2 相册
     */
    fun setPopupViewItemVisibility(type: Int, visibility: Boolean) {
        // Type 1 sets the default item from the flag, hides the public item and leaves the private
        // item alone. Type 2 sets both the default and private items from the flag and shows the
        // public item. Any other type changes nothing. Example: type 2 with false leaves only the
        // public item visible among the three.
        when (type) {
            1 -> {
                if (visibility) {
                    mDefaultPhoto.visibility = View.VISIBLE
                } else {
                    mDefaultPhoto.visibility = View.GONE
                }
                mPublicPhoto.visibility = View.GONE
            }
            2 -> {
                if (visibility) {
                    mDefaultPhoto.visibility = View.VISIBLE
                    mPrivatePhoto.visibility = View.VISIBLE
                } else {
                    mDefaultPhoto.visibility = View.GONE
                    mPrivatePhoto.visibility = View.GONE
                }
                mPublicPhoto.visibility = View.VISIBLE
            }
        }
    }

    /**
     * With true, the five status, caption and delete items are shown; with false, they are hidden.
     * The edit-photo item is never touched here.
     */
    fun setPopupViewGoneAvatar(vis: Boolean) {
        mDefaultPhoto.visible(vis)
        mPrivatePhoto.visible(vis)
        mPublicPhoto.visible(vis)
        mEditCaption.visible(vis)
        mDeletePhoto.visible(vis)

        // Re-upload is shown only when the crop flag is true and vis is false. When the flag is
        // false, re-upload keeps its current visibility.
        if (boolean(com.ralrofen.common.R.bool.need_photo_crop)) {
            mReUpload.visible(!vis)
        }
    }
}

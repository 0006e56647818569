/*
 * Shows the photo named in the "edit_photo_url" extra and lets the user attach a caption before
 * confirming. Tapping the placeholder button or the caption text hides both and opens
 * EditCaptionDialog seeded with the last caption. The dialog's result comes back through
 * setCaptionText, which shows either the button or the text. The toolbar's right action posts
 * AddCaptionEvent with the current caption and finishes.
 */
package com.ralrofen.common.activity.photo

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.dialog.EditCaptionDialog
import com.ralrofen.common.event.AddCaptionEvent
import com.ralrofen.common.extend.load
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsEdge
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.EventBusHelper

class AddCaptionActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra key holding the path or URL of the image to show.
         */
        const val PHOTO_URL = "edit_photo_url"
    }

    private val photo: ImageView by bind(R.id.img_crop)

    private val editCaption: LinearLayout by bind(R.id.btn_edit_caption)

    private val captionText: TextView by bind(R.id.captionText)

    private var imagePath: String? = null

    /**
     * Last accepted caption, given to the dialog as its starting text; null until setCaptionText
     * first runs.
     */
    private var oldText: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_add_caption
    }

    override fun initView() {
        WindowInsetsHelper.initWindowFlag(this)
        toolbar.fixInsetsByPadding(WindowInsetsEdge.HEADER)
        toolbar.left(R.drawable.icon_back).click {
            finish()
        }

        toolbar.center(string(R.string.label_add_caption))

        toolbar.right(getString(R.string.photo_upload)).click {
            val textContent = captionText.text
            // The view holds a CharSequence; an empty one becomes "", any other is copied to a
            // String.
            val newCaption = if (textContent.isNotEmpty()) {
                captionText.text.toString()
            } else {
                ""
            }
            EventBusHelper.post(AddCaptionEvent(newCaption))
            finish()
        }

        imagePath = intent.getStringExtra(PHOTO_URL)

        // Both views are hidden here, and only setCaptionText makes one of them visible again.
        listOf(editCaption, captionText).clicks {
            editCaption.gone()
            captionText.gone()
            val dialog = EditCaptionDialog(this, this, oldText) { it ->
                setCaptionText(it)
            }
            dialog.show()
        }

        // The image is loaded only when the extra is present and not empty.
        if (!imagePath.isNullOrEmpty()) photo.load(imagePath)
    }

    private fun setCaptionText(text: String?) {
        // A null or empty result brings back the placeholder button and stores "" as the starting
        // text for the next edit.
        if (text.isNullOrEmpty()) {
            editCaption.visible()
            captionText.gone()
            oldText = ""
            captionText.text = oldText
        } else {
            captionText.visible()
            editCaption.gone()
            // Runs of newlines collapse to one, so "a\n\n\nb" becomes "a\nb"; the stored and the
            // displayed caption get the same collapse.
            oldText = text.replace("\n+".toRegex(), "\n")
            captionText.text = text.replace("\n+".toRegex(), "\n")
        }
    }

}

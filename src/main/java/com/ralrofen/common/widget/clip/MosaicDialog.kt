/*
 * Shows a full-screen dialog where the user paints mosaic or blur over a bitmap, steps back and
 * forward through edits, and gets the edited bitmap back. Callers chain setBitmap and
 * setMosaicCallback on a new instance, then call show. The bitmap is handed to MosaicView only
 * once the view exists. Undo and redo buttons follow the counts MosaicView reports.
 */
package com.ralrofen.common.widget.clip

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.UIHelper

class MosaicDialog : DialogFragment() {
    private val mosaicView by bind<MosaicView>(this, R.id.mosaic_view)
    private val cancel by bind<ImageView>(this, R.id.cancel)
    private val done by bind<ImageView>(this, R.id.upload)
    private val ivRevoke by bind<ImageView>(this, R.id.iv_revoke)
    private val ivAdvance by bind<ImageView>(this, R.id.iv_advance)
    private val ivMosaic by bind<ImageView>(this, R.id.iv_mosaic_e)
    private val ivBlur by bind<ImageView>(this, R.id.iv_blur_e)

    /**
     * Set before show; onViewCreated copies it into the view, and a null value leaves the view
     * without an image.
     */
    private var bitmap: Bitmap? = null

    private var mosaicCallback: ((Bitmap) -> Unit)? = null

    /**
     * apply returns this dialog, so setters chain, e.g.
     * newInstance().setBitmap(b).setMosaicCallback { }.show(fm).
     */
    fun setBitmap(bitmap: Bitmap) = apply {
        this.bitmap = bitmap
    }

    fun setMosaicCallback(mosaicCallback: (Bitmap) -> Unit) = apply { this.mosaicCallback = mosaicCallback }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        UIHelper.inflate(requireContext(), R.layout.dialog_mosaic_layout)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bitmap?.run { mosaicView.setImageBitmap(this) }
        // Counts of steps available for undo and redo; a zero count disables and dims the button
        mosaicView.setActionCallback { undoCount, advanceCount ->
            ivRevoke.isEnabled = undoCount != 0
            ivRevoke.alpha = if (undoCount == 0) 0.3f else 1f
            ivAdvance.isEnabled = advanceCount != 0
            ivAdvance.alpha = if (advanceCount == 0) 0.3f else 1f
        }
        cancel.click {
            dismiss()
        }
        // The callback gets the view's current bitmap before the dialog closes; with no callback
        // set, the dialog only closes.
        done.click { mosaicCallback?.invoke(mosaicView.getImageBitmap()); dismiss() }
        // The two mode buttons behave as a pair: the chosen one gets the highlight background and
        // the other's is cleared.
        ivMosaic.click {
            mosaicView.setImageMode(MosaicView.ImageMode.MOSAIC)
            ivMosaic.setBackgroundResource(R.drawable.bg_down_arrow_shape)
            ivBlur.setBackground(null)
        }
        ivBlur.click {
            mosaicView.setImageMode(MosaicView.ImageMode.BLUR)
            ivBlur.setBackgroundResource(R.drawable.bg_down_arrow_shape)
            ivMosaic.setBackground(null)
        }
        ivRevoke.click { mosaicView.undo() }
        ivAdvance.click { mosaicView.advance() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Supplies the dialog with a full-screen style.
        return Dialog(requireContext(), com.ralrofen.libs.R.style.fullscreen_dialog_BlackBg_NoAnim)
    }

    fun show(manager: FragmentManager) {
        // The fragment tag is the class's simple name, "MosaicDialog".
        super.show(manager, javaClass.simpleName)
    }


    companion object {
        fun newInstance() = MosaicDialog()
    }
}

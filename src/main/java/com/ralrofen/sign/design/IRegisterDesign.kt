/*
 * Hands a registration step's extra photos onward, advances the flow, and exposes collected string
 * fields.
 */
package com.ralrofen.sign.design

import com.ralrofen.common.widget.gallery.GalleryModel

interface IRegisterDesign {
    fun setPublicPhoto(photos: MutableList<GalleryModel>)

    fun onNextStep()

    fun getRegisterMap(): Map<String, String>
}

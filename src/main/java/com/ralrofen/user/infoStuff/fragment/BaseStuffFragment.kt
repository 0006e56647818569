/*
 * Base for pager pages that pick a value for one stuff type. It reads the type, the
 * multiple-selection flag and the blank flag from the arguments, loads the type's options once,
 * and reports picks to the parent StuffInfoDialog. onAttach seeds selectedId and binds the
 * controller; until it runs, controller calls do nothing. selectedId is set by nextPage or
 * setSelectedNum, sent again in onResume, and checked against typeData for defaultSelectId.
 */
package com.ralrofen.user.infoStuff.fragment

import android.content.Context
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.libs.BaseFragment
import com.ralrofen.user.infoStuff.StuffInfoDialog
import com.ralrofen.user.infoStuff.callback.PagerControllerCallback
import com.ralrofen.user.infoStuff.helper.StuffDataHelper
import com.ralrofen.user.infoStuff.helper.TypeDataUtils

/**
 * @use 基础的需要填写的fragment
 */
abstract class BaseStuffFragment : BaseFragment() {

    private var typeDataCache: TypeEntityList? = null
    val typeData: TypeEntityList
        get() {
            // Filled on the first read. Filled-out types take the filled-out list and other types
            // take the not-filled list. Both lookups fall back to an empty list, so the !! below
            // never sees null.
            if (typeDataCache == null) {
                val stuffType = getStuffType()
                typeDataCache = if (StuffDataHelper.isFilledOutType(stuffType)) {
                    StuffDataHelper.getFilledOutTypeData(stuffType)
                } else {
                    StuffDataHelper.getTypeData(stuffType)
                }
            }
            return typeDataCache!!
        }
    /**
     * Gives an empty string when there are no arguments or no key, and then the StuffDataHelper
     * lookups match nothing.
     */
    fun getStuffType() = arguments?.getString(STUFF_TYPE) ?: ""

    /**
     * Defaults to true when the key is absent, and throws when no arguments bundle was set.
     */
    val supportBlank: Boolean
        get() = arguments!!.getBoolean(SUPPORT_BLANK, true)

    fun isMultiplePage() = arguments!!.getBoolean(IS_MULTIPLE, false)

    private var controller: PagerControllerCallback? = null

    fun dismissDialog() {
        controller?.dismissDialog()
    }


    private var selectedId: Long = 0L


    @Volatile
    private var singleClickTag: Boolean = false
    val defaultSelectId get() = TypeDataUtils.filterData(selectedId, typeData)

    /**
     * Filled-out types move on at once and close the dialog. Other types move on after 200 ms.
     * While that post is pending, singleClickTag drops further calls, so a fast double tap moves
     * only one page.
     */
    fun nextPage(name: String, key: Long) {
        selectedId = key
        if (StuffDataHelper.isFilledOutType(getStuffType())) {
            controller?.pageNextByData(getStuffType(), key)
            dismissDialog()
        } else {
            if (singleClickTag) {
                return
            }
            singleClickTag = true
            mRoot?.postDelayed({
                controller?.pageNextByData(getStuffType(), key)
                singleClickTag = false
            }, 200)
        }
    }

    fun setSelectedNum(ids: Long) {
        selectedId = ids
        controller?.multipleSelected(getStuffType(), ids)
    }

    override fun onResume() {
        super.onResume()
        controller?.isMultiplePage(isMultiplePage())
        controller?.multipleSelected(getStuffType(), selectedId)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Seeds only when nothing is chosen yet, so a choice kept through a re-attach is not
        // replaced. 0 means no selection, and getFilledOutTypeId also returns 0 for unknown types.
        if (selectedId == 0L) {
            selectedId = StuffDataHelper.getFilledOutTypeId(getStuffType())
        }
        // With any other parent, controller stays null and every controller call becomes a no-op.
        if (parentFragment is StuffInfoDialog) {
            controller = parentFragment as StuffInfoDialog
        }
    }

    companion object {
        const val IS_MULTIPLE = "isMultiple"
        const val STUFF_TYPE = "stuffType"
        const val SUPPORT_BLANK = "supportBlank"
    }
}

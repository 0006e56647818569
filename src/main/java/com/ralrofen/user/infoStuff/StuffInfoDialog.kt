/*
 * Runs a paged profile-question dialog whose pages are generated from a list of types. It collects
 * each answered value into a map keyed by type, and on finishing pushes that map both to a
 * type-state store and to a background upload service. It works in one of two modes, chosen in
 * onCreateDialog: a single already-filled-out type, where answers are saved at once, or an ordered
 * sequence of types stepped through with Previous, Next and Skip. Child pages drive the dialog
 * through the PagerControllerCallback methods. The parent fragment's view model receives the
 * resulting view refresh.
 */
package com.ralrofen.user.infoStuff

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.infoStuff.adapter.InfoPagerAdapter
import com.ralrofen.user.infoStuff.callback.PagerControllerCallback
import com.ralrofen.user.infoStuff.data.FragmentGenInstance
import com.ralrofen.user.infoStuff.data.TypeDataProduction
import com.ralrofen.user.infoStuff.helper.StuffDataHelper
import com.ralrofen.user.service.UploadUserInfoService

class StuffInfoDialog : DialogFragment(), PagerControllerCallback {
    /** 類型 */
    private var type = ""

    /**
     * Set in onCreateDialog, which the DialogFragment lifecycle runs before onViewCreated, so
     * initData and initView already see the final mode.
     */
    private var isFilledOut = false

    private var pagerAdapter : InfoPagerAdapter? = null

    /**
     * Scoped to the parent fragment, so the dialog must be shown from a fragment's child manager;
     * requireParentFragment throws otherwise.
     */
    private val model: StuffDataViewModel by viewModels(ownerProducer = { requireParentFragment() })

    private val vpInfo: ViewPager2 by bind(R.id.vp_info)
    private val csBottomBar: ConstraintLayout by bind(R.id.cs_bottom_bar)
    private val tvTitle: TextView by bind(R.id.tvTitle)
    private val tvPrevious: TextView by bind(R.id.tv_previous)
    private val tvBack: TextView by bind(com.ralrofen.common.R.id.tvBack)
    private val tvNext: TextView by bind(com.ralrofen.common.R.id.tvDone)
    private val tvBackLeft: TextView by bind(com.ralrofen.common.R.id.tvBackLeft)
    private val tvBackRight: TextView by bind(com.ralrofen.common.R.id.tvBackRight)
    private val tvSkip: TextView by bind(R.id.tv_next)
    private val tvIndex: TextView by bind(R.id.tv_info_index)

    /** 設定的項目內容列表 */
    private val titleList = arrayListOf<String>()
    /** 設定的類型列表 */
    private val typeList = arrayListOf<String>()

    /**
     * Answers collected from pages, keyed by a type string such as "user[occupation]"; a later
     * answer for the same type overwrites the earlier one.
     */
    private val profileInfoMap= hashMapOf<String , Long>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A missing arguments bundle or missing key falls back to an empty type.
        type = arguments?.getString(STUFF_DIALOG_TYPE , "") ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View = inflater.inflate(R.layout.dialog_stuff_info, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        initView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isFilledOut = StuffDataHelper.isFilledOutType(type)
        // Hands the type, the mode and updateProfile to the custom dialog; dismissDialog relies on
        // this exact class being returned here.
        return DelegationDismissDialog(requireContext(), type , isFilledOut , ::updateProfile)
    }

    private fun initData() {
        // Filled-out mode shows only its one type; otherwise every type from the ordered list
        // becomes a page, with titleList and typeList kept index-aligned.
        if(isFilledOut) {
            val data = StuffDataHelper.getFilledOutTypeInfo(type)
            titleList.add(data.second)
            typeList.add(data.first)
        }else{
            StuffDataHelper.getOderTypeData(type).forEach {
                titleList.add(it.second)
                typeList.add(it.first)
            }
        }
    }

    private fun initView() {
        // Large font scales shrink the title and swap the side labels.
        if(UserManager.getInstance().userSetFontScale >= 1.25f){
            tvTitle.textSize = 12.0f
            tvBackLeft.text = string(com.ralrofen.common.R.string.label_next)
            tvBackRight.text = string(com.ralrofen.common.R.string.label_next)
        }
        // One page per typeList entry, so itemCount equals the typeList size and a page position
        // indexes titleList.
        pagerAdapter = InfoPagerAdapter(this) {
            addAll(FragmentGenInstance(typeList).genFragments())
        }
        tvPrevious.gone()
        // Next starts disabled until multipleSelected reports a selection; it is shown only in
        // sequence mode and while the current item (still 0 here) is not the last page, so a
        // one-page sequence hides it.
        tvNext
            .apply {
                text = string(com.ralrofen.common.R.string.label_next)
                isEnabled = false
                setTextColor(Color.GRAY)
            }
            .visible(!isFilledOut && vpInfo.currentItem != pagerAdapter!!.itemCount - 1)
        tvBack.gone()
        csBottomBar.visible(!isFilledOut)
        tvTitle.text = titleList[0]
        tvIndex.text = "${vpInfo.currentItem}/${pagerAdapter!!.itemCount}"
        vpInfo.adapter = pagerAdapter
        // Swiping is off, so pages change only through the buttons and pageNextByData.
        vpInfo.isUserInputEnabled = false
        vpInfo.offscreenPageLimit = 1
        vpInfo.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Shown 1-based: position 2 of 5 pages reads "3/5".
                tvIndex.text = "${position + 1}/${pagerAdapter!!.itemCount}"
                tvTitle.text = titleList[position]

                tvPrevious.visible(position != 0)
                // On the last page Skip reads as done, matching its click handler, which finishes
                // there.
                if(position + 1 == pagerAdapter!!.itemCount) {
                    tvSkip.text = string(com.ralrofen.common.R.string.label_done)
                }else{
                    tvSkip.text = string(com.ralrofen.libs.R.string.label_skip)
                }
            }
        })

        tvBack.click { dismissDialog() }

        tvNext.click {
            if(vpInfo.currentItem < pagerAdapter!!.itemCount) {
                vpInfo.currentItem = vpInfo.currentItem + 1
            }
            // Filled-out mode has a single page, so Next saves and closes instead of stepping on.
            if (isFilledOut) {
                updateProfile()
                dismissDialog()
            }
        }
        tvPrevious.click {
            if(vpInfo.currentItem > 0) {
                vpInfo.currentItem = vpInfo.currentItem - 1
            }
        }
        tvSkip.click {
            // Skip on the last page saves every collected answer and closes; before that it only
            // advances, leaving that page's type unanswered.
            if(vpInfo.currentItem == pagerAdapter!!.itemCount - 1){
                updateProfile()
                dismissDialog()
            }

            if(vpInfo.currentItem < pagerAdapter!!.itemCount) {
                vpInfo.currentItem = vpInfo.currentItem + 1
            }
        }
    }

    fun show(fragmentManager: FragmentManager) {
        // Tags the transaction with the class's canonical name.
        show(fragmentManager , this.javaClass.canonicalName)
    }

    private fun updateProfile(){
        // Stores the collected values first, then refreshes the parent's helper view, but only if
        // the LiveData currently holds one.
        TypeDataProduction.getInstance()
            .updateTypeState(profileInfoMap) {
                model.uiHelperLiveData.value?.apply { updateView(genUpdateViewData()) }
            }

        val uploadInfoMap = hashMapOf<String , String>()
        profileInfoMap.forEach{
            // An occupation answer also clears detailOccupation: {"user[occupation]": 3} uploads
            // as {"user[detailOccupation]": "", "user[occupation]": "3"}.
            if(it.key == "user[occupation]") {
                uploadInfoMap["user[detailOccupation]"] = ""
            }
            uploadInfoMap[it.key] = it.value.toString()
        }
        // The upload runs as queued background work, carrying the string map under
        // "updateInfoMap".
        val jobIntent = Intent(requireContext() , UploadUserInfoService::class.java)
        jobIntent.putExtra("updateInfoMap" , uploadInfoMap)
        UploadUserInfoService.enqueueWork(requireContext(), jobIntent)
    }

    private fun genUpdateViewData() : List<Triple<String , Long , TypeEntityList>>{
        val returnData = arrayListOf<Triple<String , Long , TypeEntityList>>()
        profileInfoMap.forEach{ data ->
            val typeList = if(data.key == "user[positiveSince]"){
                if(StuffDataHelper.isFilledOutType(data.key))
                    StuffDataHelper.getFilledOutTypeData(data.key)
                else StuffDataHelper.getTypeData(data.key)
            }
            else StuffDataHelper.getFilledOutTypeData(data.key)
            returnData.add(Triple(data.key , data.value , typeList))
        }
        return returnData
    }

    override fun pageNextByData(type: String, value: Long) {
        // A single-value page reports its answer here; in filled-out mode it is saved at once
        // without closing the dialog, otherwise the pager moves to the next page.
        profileInfoMap[type] = value
        if(isFilledOut) {
            updateProfile()
            return
        }
        if(vpInfo.currentItem < pagerAdapter!!.itemCount) {
            vpInfo.currentItem = vpInfo.currentItem + 1
        }
    }

    override fun isMultiplePage(isMultiple: Boolean) {
        tvNext.visible(isMultiple)
        // Filled-out multi-select pages relabel Next as done and show Back; in every other case
        // Next is hidden on the last page and Back stays hidden.
        if(isFilledOut && isMultiple) {
            tvNext.text = string(com.ralrofen.common.R.string.label_done)
            tvBack.visible()
        }else{
            if(vpInfo.currentItem == pagerAdapter!!.itemCount - 1) {
                tvNext.gone()
            }
            tvNext.text = string(com.ralrofen.common.R.string.label_next)
            tvBack.gone()
        }
    }

    override fun multipleSelected(type: String, ids: Long) {
        // A positive value enables Next and records it; zero or a negative value disables Next but
        // leaves any value already stored for that type.
        if(ids > 0){
            tvNext
                .apply {
                    isEnabled = true
                    setTextColor(Color.BLACK)
                }
            profileInfoMap[type] = ids
        } else {
            tvNext
                .apply {
                    isEnabled = false
                    setTextColor(Color.GRAY)
                }
        }
    }

    override fun dismissDialog() {
        (requireDialog() as DelegationDismissDialog).forceClose = true
        dismiss()
    }

    companion object{
        const val STUFF_DIALOG_TYPE = "type"

        fun newInstance(type: String): StuffInfoDialog =
            StuffInfoDialog().apply {
                // Read back in onAttach under the same key.
                arguments = bundleOf(STUFF_DIALOG_TYPE to type)
            }

    }
}

/*
 * Draws the album tab strip at the top of a profile's photos and reports tab taps through
 * sectionClick. convert stores the indicator view, builds the album list once (guarded by
 * userAlbumInitFlag), and then rebuilds the indicator from that list on every bind.
 * notifyPhotoSection clears the flag and redraws the row so counts are read again.
 * updateSelectType moves the highlight from outside. lastChooseAlbumType survives redraws, so the
 * tapped tab stays selected after a rebuild.
 */
package com.ralrofen.profile.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.LinearLayout
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R
import com.shizhefei.view.indicator.Indicator

class UserProfilePhotoAlbumSectionProvider(private val sectionClick: (Int) -> Unit) : BaseItemProvider<Any>() {
    override val layoutId: Int
        get() = R.layout.item_album_photo_section
    override val itemViewType: Int
        get() = "28".toInt()
    /**
     * Holds the view from the most recent convert; it is null until the row is first bound, so the
     * public methods do nothing before then.
     */
    private var indicatorAlbum: CustomMasonRecyclerIndicatorView? = null
    private var userAlbumInitFlag = false
    /**
     * Each Triple holds album type id, label and photo count: this list has every enabled album,
     * and validAlbumInfoList has the ones shown as tabs.
     */
    private val allAlbumInfoList = mutableListOf<Triple<Int, String, Int>>()//id label count
    private val validAlbumInfoList = mutableListOf<Triple<Int, String, Int>>()
    /**
     * Type id of the last tapped tab; it starts at 1001, the public album.
     */
    private var lastChooseAlbumType = 1001

    override fun convert(helper: BaseViewHolder, item: Any) {
        indicatorAlbum = helper.getView(R.id.indicator_album_section)
        initUserAlbumInfo()
        initIndicatorAlbum()
    }

    /**
     * Public and private albums are always listed, while luxury, pet and custom depend on bool
     * resources. Private counts the loaded privateAlbum on one's own profile and privateAlbumCnt
     * otherwise. Custom sums photos over all custom albums, so albums of 3 and 4 photos give 7.
     */
    private fun initUserAlbumInfo() {
        if (userAlbumInitFlag) {
            return
        }
        userAlbumInitFlag = true
        allAlbumInfoList.clear()
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val tempPublicAlbum = Triple(1001, string(com.ralrofen.common.R.string.label_public), user.photos.size)
        val tempPrivateAlbum = Triple(1002, string(com.ralrofen.common.R.string.label_private), if (user.userId == UserManager.instance.user!!.userId) user.privateAlbum.size else user.privateAlbumCnt)
        val tempLuxuryAlbum = Triple(1003, string(com.ralrofen.common.R.string.label_luxury), user.luxuryAlbum.size)
        val tempPetAlbum = Triple(1007, string(com.ralrofen.common.R.string.label_pet), user.petAlbum.size)
        allAlbumInfoList.add(tempPublicAlbum)
        allAlbumInfoList.add(tempPrivateAlbum)
        if (boolean__4(com.ralrofen.common.R.bool.is_show_luxury_photo)) allAlbumInfoList.add(tempLuxuryAlbum)
        if (boolean__4(com.ralrofen.common.R.bool.is_show_pet_photo)) allAlbumInfoList.add(tempPetAlbum)
        if (boolean__4(com.ralrofen.common.R.bool.has_custom_album)) {
            val customCount = user.customAlbum.sumOf { it.photos.size }
            val tempCustomAlbum = Triple(1008, string(com.ralrofen.common.R.string.label_custom), customCount)
            allAlbumInfoList.add(tempCustomAlbum)
        }
    }

    private fun initIndicatorAlbum() {
        validAlbumInfoList.clear()
        // empty albums are hidden, except the public one
        val filterList = allAlbumInfoList.filter { photoTypeInfo ->
            !(photoTypeInfo.third == 0 && photoTypeInfo.first != 1001)
        }
        // For example, counts of public 0, private 0 and luxury 2 leave the public and luxury
        // tabs.
        validAlbumInfoList.addAll(filterList)
        // With only the public album left there is nothing to switch. The indicator is then
        // hidden, keeping its earlier adapter.
        if (validAlbumInfoList.size == 1) {
            indicatorAlbum?.visible(false)
            return
        }
        // The adapter reads validAlbumInfoList at draw time, by position.
        val indicatorAdapter = object : Indicator.IndicatorAdapter() {
            override fun getCount(): Int {
                return validAlbumInfoList.size
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.layout_profile_section_indicator, parent, false)
                val tvSection = view.findViewById<CheckedTextView>(R.id.ct_indicator_section)
                val tvSectionInfo = validAlbumInfoList[position]
                // A tab reads "label(count)" when it has photos and just the label otherwise,
                // which here can only happen for the public album.
                tvSection.text = if (tvSectionInfo.third > 0) "${tvSectionInfo.second}(${tvSectionInfo.third})" else tvSectionInfo.second
                // The cast requires the indicator to lay its tabs out in a LinearLayout.
                val parentContainer = parent as LinearLayout
                parentContainer.gravity = Gravity.CENTER
                tvSection.isAllCaps = true
                return view
            }

        }
        indicatorAlbum?.let { indicator ->
            indicator.visible(validAlbumInfoList.size > 1)
            indicator.adapter = indicatorAdapter
            // A tap records the album type so later rebuilds reselect it, then reports that type
            // through sectionClick.
            indicator.setOnIndicatorItemClickListener { _, position ->
                lastChooseAlbumType = validAlbumInfoList[position].first
                sectionClick(lastChooseAlbumType)
                false
            }
            // On each transition only the tab at currentItem stays checked, so the previously
            // checked tab is cleared.
            indicator.setOnTransitionListener { _, position, _ ->
                indicator.getItemView(position)!!.findViewById<CheckedTextView>(R.id.ct_indicator_section).isChecked = indicator.currentItem == position
            }
            // If the remembered album was filtered out as empty, indexOfFirst returns -1 and no
            // tab is selected.
            indicator.currentItem = validAlbumInfoList.indexOfFirst { it.first == lastChooseAlbumType }
        }
    }

    /**
     * Type 1000 clears the selection with -1; any other type selects its tab, or -1 when that
     * album is not shown.
     */
    fun updateSelectType(photoType: Int) {
        when (photoType) {
            1000 -> indicatorAlbum?.currentItem = -1
            else -> {
                val selectedIndex = validAlbumInfoList.indexOfFirst { it.first == photoType }
                indicatorAlbum?.currentItem = selectedIndex
            }
        }
    }

    /**
     * Only a row whose item equals TYPE_PHOTO_SECTION is redrawn. Resetting the flag first makes
     * the next convert rebuild the counts; if no such row exists, the flag stays set.
     */
    fun notifyPhotoSection() {
        getAdapter()?.let {
            val sectionPosition = it.data.indexOfFirst { data -> data == UserProfileBaseAdapter.TYPE_PHOTO_SECTION }
            if (sectionPosition != -1) {
                userAlbumInitFlag = false
                it.notifyItemChanged(sectionPosition)
            }
        }
    }
}

/*
 * Binds a companion event card shared by message providers. It writes the title, a category or
 * type line, the destination and its detail, and departure and expected times, hiding each
 * optional line when there is no value. Because holders are recycled, every field is either set,
 * cleared or hidden on each call. The times are epoch seconds, formatted in US English by a
 * private Date extension.
 */
package com.ralrofen.message.adapter.provider.companion

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.entity.CompanionInfo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fills the shared companion card. companionInfo may be null: the title, type and location are
 * still written through null-safe calls, and both date fields are cleared when it is
 * null.
 */
fun bindCompanionViewHolder(companionInfo: CompanionInfo?, helper: BaseViewHolder, titleTip: String) {
        // The like and size views are always hidden on this card, whatever the data.
        helper.getView<View>(R.id.companionLike).gone()
        //标题
        helper.getView<TextView>(R.id.tip).text=titleTip
        helper.getView<TextView>(R.id.companionTitle).text =
                StringUtils.deleteSugar(companionInfo?.title).replaceBlankLeaveOne("\n")
        // A non-empty otherEventDesc wins and is shown as the type. Otherwise the type id is
        // looked up as text in the shared type list, so a type of 3 matches the entry with id "3";
        // a null companionInfo searches for "null".
        if (companionInfo?.otherEventDesc.isNullOrEmpty()) {
            //类型，如果otherEventDesc有值，就用otherEventDesc的值，否则用类型列表中的描述
            val companionType =
                CompanionTypeManager.getInstance().companionTypeList.firstOrNull { it.id == "${companionInfo?.type}" }
                    ?.descr?.trim()
            // If no entry matches or its description is blank after trimming, the category line is
            // hidden.
            if (companionType.isNullOrEmpty().not()) {
                helper.getView<View>(R.id.companionType).visible()
                helper.getView<TextView>(R.id.companionType).text =
                    "Category: " + " $companionType"
            } else {
                helper.getView<View>(R.id.companionType).gone()
            }
        } else {
            helper.getView<View>(R.id.companionType).visible()
            helper.getView<TextView>(R.id.companionType).text =
                "Type: " + " ${companionInfo?.otherEventDesc}"
        }
        //地点
        val dotAddress = companionInfo?.destination?.toDotAddress()
        if (dotAddress == null) {
            helper.getView<View>(R.id.companionLocation).gone()
        } else {
            helper.getView<View>(R.id.companionLocation).visible()
            helper.getView<TextView>(R.id.companionLocation).text =
                "Location: " + " $dotAddress"
        }
        //出发时间
        helper.getView<TextView>(R.id.startDate).text = ""
        helper.getView<TextView>(R.id.endDate).text = ""
        companionInfo?.let {
            helper.getView<TextView>(R.id.startDate).text =
                Date(companionInfo.departureTime * 1000).formatTime()
        }

        //开始的时间
        companionInfo?.let {
            helper.getView<TextView>(R.id.endDate).text =
                Date(companionInfo.expectedTime * 1000).formatTime()

        }

        companionInfo?.let {
            helper.getView<View>(R.id.reactionCl)?.click {

            }
        }

        //人数限制
        helper.getView<View>(R.id.companionSize).gone()

        //描述
        helper.getView<TextView>(R.id.companionLocationDetail).apply {
            val detailLocation = StringUtils.deleteSugar(
                companionInfo?.destination?.detailLocation?.trim()
            ).replaceBlankLeaveOne(
                "\n"
            )
            // This is hidden when the trimmed, cleaned detail is empty, including when there is no
            // destination.
            if (detailLocation.isEmpty()) {
                gone()
            } else {
                visible()
                text = detailLocation
            }

        }
    }

    /**
     * Formats in US English in the device time zone. Lowercasing turns both the month and the
     * AM/PM marker to lower case, then only the first character is raised again, so "MAR 05 ...
     * PM" becomes "Mar 05 ... pm". The empty check guards the index.
     */
    @SuppressLint("SimpleDateFormat")
    private fun Date.formatTime(): String {
        val sdf = SimpleDateFormat("MMM dd, yyyy h:mm aa", Locale.US)
        val formatTime = sdf.format(this).lowercase()

        return if (formatTime.isNotEmpty()) {
            "${
                formatTime[0].let {
                    if (it.isLowerCase()) it.titlecase(
                        Locale.US
                    ) else it.toString()
                }
            }${formatTime.substring(1)}"
        } else formatTime

    }

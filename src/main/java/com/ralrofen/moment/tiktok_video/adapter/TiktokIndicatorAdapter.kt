/*
 * Supplies the tab titles and tab views for an indicator strip. The title list is built once in
 * init from resource flags. The app center tab always comes first, followed by the blog, luxury
 * and video tabs in that order when their boolean resources are true, and the moments and
 * companion tabs always come last. Because the count is the list size, tab positions shift with
 * the flags. For example, with only the video flag on, video is at index 1 and moments at index 2.
 */
package com.ralrofen.moment.tiktok_video.adapter

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string
import com.shizhefei.view.indicator.Indicator

class TiktokIndicatorAdapter(private val context: Context) : Indicator.IndicatorAdapter() {

    /**
     * The list is public and mutable, and getCount reads its current size, so later changes alter
     * the tab count.
     */
    val titleList = mutableListOf<String>()

    init {
        titleList.add(string(R.string.app_center_title))
        if (boolean(R.bool.app_has_blog)) {
            titleList.add(string(R.string.blogs_upper))
        }
        if (boolean(R.bool.moment_need_luxury_tab)) {
            titleList.add(string(com.ralrofen.moment.R.string.label_luxury_title))
        }
        if (boolean(R.bool.moment_need_video_tab)) {
            titleList.add(string(R.string.videos))
        }
        titleList.add(string(R.string.moments_upper))
        titleList.add(string(R.string.label_companion_tab))
    }

    override fun getCount(): Int {
        return titleList.size
    }

    /**
     * An existing convertView is reused, and a new one is inflated only otherwise. The parent must
     * be a LinearLayout, because the cast throws for null or for any other type.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_tab_title_fisrt_level, parent, false)
        val holder = view.findViewById<View>(R.id.tvIndicator) as TextView
        holder.text = titleList[position]
        (parent as LinearLayout).gravity = Gravity.CENTER
        holder.isAllCaps = true
        return view
    }
}

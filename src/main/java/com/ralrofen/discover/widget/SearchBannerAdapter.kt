/*
 * Banner adapter that shows each string of the list as one page of text. onCreateHolder inflates
 * the page layout and caches its TextView in the holder, and onBindView writes the page's string
 * into it.
 */
package com.ralrofen.discover.widget

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.discover.R
import com.ralrofen.libs.utils.UIHelper
import com.youth.banner.adapter.BannerAdapter

class SearchBannerAdapter(list: List<String>) : BannerAdapter<String, SearchBannerAdapter.BannerViewHolder>(list) {

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        // Passing false for attachToRoot leaves attaching the page to the banner's RecyclerView.
        val view = UIHelper.inflate(parent.context, R.layout.layout_search_banner, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindView(holder: BannerViewHolder, data: String, position: Int, size: Int) {
        holder.apply {
            tvContent.text = data
        }
    }

    inner class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvContent: TextView = view.findViewById(R.id.tv_search_banner_content)
    }
}

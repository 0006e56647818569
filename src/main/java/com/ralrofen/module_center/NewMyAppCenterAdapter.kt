/*
 * Lays out the apps from AppCenterManager's myAppList three to a RecyclerView row, reading that
 * shared list on every count and bind instead of keeping a copy. Each bind first hides all three
 * cells of the recycled row, then binds only as many cells as apps remain from position*3, so a
 * short last row shows just its filled cells. Binding a cell sets its title, icon, click action,
 * premium label and badge, and every branch sets the badge's visibility so recycled rows carry
 * nothing over.
 */
package com.ralrofen.module_center

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.data.entity.AppCenterEntity
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.view.BadgeView
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper

class NewMyAppCenterAdapter(private val context: Context) : RecyclerView.Adapter<NewMyAppCenterAdapter.NewMyAppViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewMyAppViewHolder {
        val view = UIHelper.inflate(context, R.layout.item_new_my_app_center_list, parent, false)
        return NewMyAppViewHolder(view!!)
    }

    override fun getItemCount(): Int {
        return calculateLength()
    }

    /**
     * Rounds the app count up to whole rows of three: 7 apps give (7-1)/3+1 = 3 rows, and 6 give
     * 2. With no apps, -1/3 truncates to 0, so one row is still reported and bound with every cell
     * hidden.
     */
    private fun calculateLength(): Int {
        return (AppCenterManager.getInstance().myAppList.size-1) / 3 + 1
    }

    override fun onBindViewHolder(holder: NewMyAppViewHolder, position: Int) {
        // Hiding must come first, because a recycled holder keeps the cell visibility from its
        // earlier row and bindAppItem only ever makes cells visible.
        hideItemView(holder)
        bindAppView(position, holder)
    }

    private fun bindAppView(position: Int, holder: NewMyAppViewHolder) {
        // Row 2 of a 7-app list starts at index 6, which leaves 1 app, so only cell 0 is bound.
        val index = position * 3
        val left = AppCenterManager.getInstance().myAppList.size - index
        if (left >= 1) {
            bindAppItem(AppCenterManager.getInstance().myAppList[index], holder.csApp0, holder.title0, holder.ivIcon0,holder.numNewTips0,holder.tvPremium0)
        }
        if (left >= 2) {
            bindAppItem(AppCenterManager.getInstance().myAppList[index+1], holder.csApp1, holder.title1, holder.ivIcon1,holder.numNewTips1,holder.tvPremium1)
        }
        if (left >= 3) {
            bindAppItem(AppCenterManager.getInstance().myAppList[index+2], holder.csApp2, holder.title2, holder.ivIcon2,holder.numNewTips2,holder.tvPremium2)
        }
    }

    private fun bindAppItem(data: AppCenterEntity, csApp: ConstraintLayout, title: TextView, ivIcon: ImageView,numNewTips:BadgeView,tvPremium: TextView) {
        csApp.visible()
        if (data.id ==43 || data.id ==44){
            if(boolean(com.ralrofen.common.R.bool.moment_need_video_tab)) {
                title.text = string(com.ralrofen.common.R.string.app_center_moment_videos_title)
            }else{
                title.text = string(com.ralrofen.common.R.string.app_center_moment_title)
            }
        }else{
            title.text = data.title
        }
        ivIcon.setImageResource(data.icon)

        csApp.click {
            // The action is looked up by entity id, and an id absent from appCenterActions does
            // nothing. The action receives data.title even when the displayed title came from a
            // string resource.
            AppCenterManager.appCenterActions[data.id]?.invoke(data.title)
        }
        // The label is shown only when a user object exists and isGold is false. With no user,
        // null == false is false, so it stays hidden.
        tvPremium.visible(data.needGoldIcon && UserManager.getInstance().user?.isGold == false)
        if (boolean(com.ralrofen.common.R.bool.has_bottle_draft)){
            if (data.id == 31) {
                // Reads the LiveData's current value once at bind time. A missing value counts as
                // 0 and hides the badge.
                val count = BadgeManager.getInstance().badgeLiveData.value?.newDriftCount ?: 0
                if (count > 0) {
                    numNewTips.visible()
                    numNewTips.setBadgeNum(count)
                } else {
                    numNewTips.gone()
                }
            }else{
                numNewTips.gone()
            }
        }else{
            numNewTips.gone()
        }
    }

    private fun hideItemView(holder: NewMyAppViewHolder) {
        holder.csApp0.gone()
        holder.csApp1.gone()
        holder.csApp2.gone()
    }

    /**
     * Holds the three fixed cells of one row. The digit suffix on each field is the cell's slot,
     * matching index, index+1 and index+2 in bindAppView.
     */
    inner class NewMyAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val csApp0: ConstraintLayout = itemView.findViewById(R.id.cs_app0)
        val title0: TextView = itemView.findViewById(R.id.appTitle0)
        val ivIcon0: ImageView = itemView.findViewById(R.id.appIcon0)
        val numNewTips0: BadgeView = itemView.findViewById(R.id.newTips0)
        val tvPremium0: TextView = itemView.findViewById(R.id.tvUpgrade0)
        val csApp1: ConstraintLayout = itemView.findViewById(R.id.cs_app1)
        val title1: TextView = itemView.findViewById(R.id.appTitle1)
        val ivIcon1: ImageView = itemView.findViewById(R.id.appIcon1)
        val numNewTips1: BadgeView = itemView.findViewById(R.id.newTips1)
        val tvPremium1: TextView = itemView.findViewById(R.id.tvUpgrade1)
        val csApp2: ConstraintLayout = itemView.findViewById(R.id.cs_app2)
        val title2: TextView = itemView.findViewById(R.id.appTitle2)
        val ivIcon2: ImageView = itemView.findViewById(R.id.appIcon2)
        val numNewTips2: BadgeView = itemView.findViewById(R.id.newTips2)
        val tvPremium2: TextView = itemView.findViewById(R.id.tvUpgrade2)
    }
}

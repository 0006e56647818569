/*
 * Lets the user reorder and remove the entries of their app center list on a working copy, then
 * save the new order to the server. tempMyAppList starts as a copy of AppCenterManager's myAppList
 * and is the only list the adapter reads. A drag moves views live and applies one net move to the
 * copy when the drag ends, while a delete changes the copy at once. isChange compares the copy
 * with the cached list; it decides both whether save is enabled and whether leaving asks to
 * discard. A successful save replaces the cached list and posts ChangeAppCenterEvent.
 */
package com.ralrofen.module_center

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.AppCenterEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ChangeAppCenterEvent
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ManagePhotoItemTouchHelperCallback
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import java.util.ArrayList
import java.util.Locale
import com.ralrofen.common.R as CommonR

class EditAppCenterActivity : BaseActivity() {

    private val mAppCenterLoadingView: DataLoadingView by bind(R.id.app_center_loading)
    private val recycler: RecyclerView by bind(R.id.recycler)
    private val emptyView: TextView by bind(R.id.tv_empty_view_message)
    private val tvActionTip: TextView by bind(R.id.tv_action_tip)
    /**
     * Working copy that drags and deletes edit; AppCenterManager's list is overwritten from it
     * only after a successful save.
     */
    private val tempMyAppList = ArrayList<AppCenterEntity>()
    private val myAppCenterAdapter by lazy { MyAppCenterAdapter({ app ->
        // 删除此项app
        removeApp(app)
    }, { fromPos, toPos ->
        // 在当前界面拖拽，只调整顺序，不和服务器同步
        var moveFromPos = fromPos
        var moveToPos = toPos
        // Receives the net move once a drag ends and shifts entries in place so the dragged item
        // lands at toPos. Both branches of this condition read the item at fromPos.
        val currentApp = if (moveFromPos == tempMyAppList.size - 1) tempMyAppList[tempMyAppList.size - 1] else tempMyAppList[moveFromPos]


        // A forward move shifts the items in between one step toward the start, e.g. 1 to 3 does
        // [1]=[2], [2]=[3], then [3]=currentApp. The loop leaves moveFromPos equal to moveToPos,
        // so the next block does not also run.
        if(moveFromPos < moveToPos){
            while (moveFromPos < moveToPos){
                tempMyAppList[moveFromPos] = tempMyAppList[moveFromPos + 1]
                moveFromPos++
            }
            tempMyAppList[toPos] = currentApp
        }
        if(moveFromPos > moveToPos){
            // A backward move shifts items one step toward the end, testing before the
            // post-decrement, e.g. 4 to 1 does [4]=[3], [3]=[2], [2]=[1], then [1]=currentApp.
            while (moveFromPos-- > moveToPos){
                tempMyAppList[moveFromPos+1] = tempMyAppList[moveFromPos]
            }
            tempMyAppList[toPos] = currentApp
        }
        // The new order may now differ from, or match again, the cached list, so the save button
        // is re-evaluated.
        updateRightView()
    }) }
    /**
     * Save text view created in initView; it is null before that, hence the safe calls in
     * updateRightView.
     */
    private var rightView : TextView? = null

    override fun getLayoutId() = R.layout.activity_edit_app

    override fun initView() {
        // Copies element by element, so edits to tempMyAppList leave the cached list untouched
        // until a save.
        AppCenterManager.getInstance().myAppList.forEach { item ->
            tempMyAppList.add(item)
        }
        toolbar.left(CommonR.drawable.icon_back).click {
            if (isChange()) {
                showDialog()
            } else {
                finish()
            }
        }
        toolbar.center(string(CommonR.string.my_fav_apps_showing_profile), textSize = 16f)
        // With no changes, updateAppCenter returns at once, so a tap then does nothing.
        rightView = toolbar.right(string(CommonR.string.label_save_up).toUpperCase(Locale.getDefault())).apply {
            click {
                updateAppCenter(true)
            }
        }
        recycler.layoutManager = object : LinearLayoutManager(this@EditAppCenterActivity) {}
        recycler.adapter = myAppCenterAdapter

        // The callback calls back into the adapter's canDrag, onItemMove and onClearView.
        val callback = ManagePhotoItemTouchHelperCallback(myAppCenterAdapter)
        ItemTouchHelper(callback).attachToRecyclerView(recycler)
        updateRightView()
        // The drag hint shows only when there is more than one item to reorder.
        tvActionTip.visible(tempMyAppList.size > 1)
    }

    override fun onBackPressed() {
        if (isChange()) {
            showDialog()
        } else {
            finish()
        }
    }

    private fun showDialog() {
        // The left action discards edits by closing; the right action is empty, so the dialog just
        // closes and editing continues.
        CustomAlertDialog.getDiscardDialog(this@EditAppCenterActivity,
                rightAction = {
                }, leftAction = {
            finish()
        }).show()
    }

    /**
     * 恢复默认数据
     */
    private fun recoverAppList() {
        // Resets the working copy to the cached list, then refreshes the adapter, hint and save
        // button, and shows the content view if items exist.
        tempMyAppList.apply {
            clear()
            addAll(AppCenterManager.getInstance().myAppList)
        }
        myAppCenterAdapter.notifyDataSetChanged()
        tvActionTip.visible(tempMyAppList.size > 1)
        updateRightView()
        if(tempMyAppList.isNotEmpty()){
            mAppCenterLoadingView.showContentView()
        }
    }

    /**
     * 删除个app
     */
    private fun removeApp(app: AppCenterEntity) {
        tempMyAppList.remove(app)
        myAppCenterAdapter.notifyDataSetChanged()
        updateRightView()
        tvActionTip.visible(tempMyAppList.size > 1)
        // Once the last item is removed, the empty view appears and its add-apps button closes the
        // screen without saving.
        if (tempMyAppList.isEmpty()) {
            mAppCenterLoadingView.showEmptyView()
            findViewById<View>(R.id.tv_add_apps).click {
                finish()
            }
        }
    }

    /**
     * 保存到服务器
     */
    private fun updateAppCenter(needExit: Boolean) {
        if (!isChange()) {
            return
        }
        // The order is sent as ids joined by commas, e.g. ids 3, 7, 12 become "3,7,12". On
        // success, isChange turns false, so updateRightView disables save; on error, only a toast
        // is shown and the cache keeps its old content.
        ApiService.getApi()
                .updateAppCenter(tempMyAppList.map { it.id }.toList().joinToString(","))
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(onSuccess = {
                    // 刷新本地缓存
                    AppCenterManager.getInstance().myAppList.clear()
                    AppCenterManager.getInstance().myAppList.addAll(tempMyAppList)
                    // 通知应用中心列表变更
                    EventBusHelper.post(ChangeAppCenterEvent())
                    updateRightView()
                    if (needExit) {
                        finish()
                    }
                }, onError = {
                    ToastUtils.textToast(it.message)
                }, onComplete = {
                }))
    }

    private fun isChange(): Boolean {
        // True when the sizes differ or any position holds an entry that is not equal.
        // return@forEachIndexed only ends the current lambda call, so later indices are still
        // visited, but result stays true.
        var result = false
        if (tempMyAppList.size != AppCenterManager.getInstance().myAppList.size) {
            result = true
        } else {
            tempMyAppList.forEachIndexed { index, appCenterEntity ->
                if (appCenterEntity != AppCenterManager.getInstance().myAppList[index]) {
                    result = true
                    return@forEachIndexed
                }
            }
        }
        return result
    }

    private fun updateRightView() {
        val isChange = isChange()
        // Enabled with the theme text color only while there are unsaved changes; otherwise
        // disabled and greyed.
        rightView?.isEnabled = isChange
        rightView?.setTextColor(getColor( if (isChange) CommonR.color.text_theme else CommonR.color.text_sub_theme))
    }

    /**
     * 可拖拽的编辑界面的Adapter
     */
    inner class MyAppCenterAdapter(private val itemClick: (AppCenterEntity) -> Unit, val onItemMoved: (Int, Int) -> Unit): RecyclerView.Adapter<MyAppCenterAdapter.MyAppViewHolder>(), ManagePhotoItemTouchHelperCallback.ItemTouchHelperAdapter {


        /**
         * First from-position and latest to-position of the current drag, with -1 meaning no drag.
         * onItemMove may fire several times per drag, e.g. 2→3 then 3→4 records 2 and 4.
         */
        private var moveFomPosition = -1
        private var moveToPosition = -1

        override fun onItemMove(fromPosition: Int, toPosition: Int) {
            // Only the views move here; tempMyAppList stays unchanged until onClearView.
            notifyItemMoved(fromPosition, toPosition)
            if(moveFomPosition == -1){
                moveFomPosition = fromPosition
            }
            moveToPosition = toPosition
        }

        override fun canDrag(position: Int): Boolean {
            return tempMyAppList.size > 1
        }

        override fun onClearView() {
            // On release, applies one net move if the drag ended elsewhere, then resets both
            // markers for the next drag.
            if(moveFomPosition != -1 && moveToPosition != -1 ){
                if(moveFomPosition != moveToPosition && tempMyAppList.size > 1){
                    onItemMoved(moveFomPosition,moveToPosition)
                }
                moveFomPosition = -1
                moveToPosition = -1
            }
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
                : MyAppViewHolder {
            val itemView = UIHelper.inflate(this@EditAppCenterActivity, R.layout.item_edit_my_app_center_list, parent, false)!!
            return MyAppViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return tempMyAppList.size
        }

        override fun onBindViewHolder(holder: MyAppViewHolder, position: Int) {
            val item = tempMyAppList[position]
            // Entries with id 43 or 44 take their title from resources, picked by the
            // moment_need_video_tab flag, instead of item.title.
            if (item.id == 43 || item.id == 44) {
                if (boolean(CommonR.bool.moment_need_video_tab)) {
                    holder.title.text = string(CommonR.string.app_center_moment_videos_title)
                } else {
                    holder.title.text = string(CommonR.string.app_center_moment_title)
                }
            } else {
                holder.title.text = item.title
            }
            holder.appDesc.visible(item.content.isNotEmpty())
            holder.appDesc.text = item.content
            holder.ivDelete.click {
                itemClick(item)
            }
            holder.ivIcon.setImageResource(item.icon)
            // Shown only when the item asks for it and a loaded user has isGold false; a null user
            // hides it.
            holder.tvUpgrade.visible(item.needGoldIcon
                    && UserManager.getInstance().user?.isGold == false)

        }

        inner class MyAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var title: TextView = itemView.findViewById(R.id.appTitle)
            var appDesc: TextView = itemView.findViewById(R.id.appDesc)
            var ivDelete: TextView = itemView.findViewById(R.id.appDelete)
            var ivIcon: ImageView = itemView.findViewById(R.id.appIcon)
            var tvUpgrade: TextView = itemView.findViewById(R.id.tvUpgrade)

        }
    }
}

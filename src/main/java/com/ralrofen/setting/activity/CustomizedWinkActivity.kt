/*
 * This screen lists the user's custom winks, capped at three, and lets the user add, edit and
 * delete them through dialogs that call the API. initView wires the toolbar and button clicks,
 * reads two intent extras, sets up the RecyclerView and then loads the list through
 * CustomWinkManager. Each successful add, edit or delete changes the adapter in place, writes the
 * whole adapter list to SharedPreferences under a per-user key and posts AddOrEditWinksEvent. A
 * signed-in user who is not gold is sent to the upgrade flow from the add actions and from the
 * edit and delete menu items.
 */
package com.ralrofen.setting.activity

import android.graphics.Paint
import android.view.LayoutInflater
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.CustomWinkEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.AddOrEditWinksEvent
import com.ralrofen.common.manager.CustomWinkManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.CustomWinkAdapter
import com.ralrofen.setting.dialog.AddCustomWinkDialog
import com.ralrofen.setting.dialog.EditCustomWinkDialog

/**
 * My Customized Winks页面
 */
class CustomizedWinkActivity : BaseActivity() {

  companion object {
    /**
     * Cap on the list size. At this size the toolbar add action hides, the max tip shows, and
     * tapping the toolbar add action opens the max dialog instead of the add dialog.
     */
    const val MAX_CUSTOM_WINK_SIZE = 3
  }

  private val rvCustomWinkList by bind<RecyclerView>(R.id.rvCustomWinkList)
  private val loadingView by bind<DataLoadingView>(R.id.loadingView)
  private val tvMaxTip by bind<TextView>(R.id.tvMaxTip)
  private val tvUpgrade by bind<TextView>(R.id.tvUpgrade)
  private val btnAdd by bind<CustomUnderlineTextView>(R.id.btnAdd)

  private lateinit var customWinkAdapter: CustomWinkAdapter

  /**
   * Item to open in the edit dialog once the list loads, read from the "wink_position" extra. -1
   * means none, and it also allows the max dialog to show on load.
   */
  private var editWinkPosition = -1
  /**
   * When true, the add dialog opens after the list loads, unless the max dialog shows instead.
   */
  private var showAddDialog = false
  /**
   * Toolbar add action. It is created hidden, and showMaxTip sets its visibility from the list
   * size.
   */
  private var tvAdd: TextView? = null
  /**
   * Both dialog references are kept so the success callbacks can close them. On an API error the
   * dialog stays open, so the user can retry.
   */
  private var addCustomWinkDialog: AddCustomWinkDialog? = null
  private var editCustomWinkDialog: EditCustomWinkDialog? = null

  override fun getLayoutId(): Int = R.layout.activity_customized_wink

  override fun initView() {
    toolbar.apply {
      left(
        com.ralrofen.common.R.drawable.icon_back
      ).click { finish() }
      center(
        "", com.ralrofen.common.R.color.text_theme
      ).apply {
        isAllCaps = true
        setText(R.string.setting_title_my_customized_winks)
      }
      // Created hidden; showMaxTip reveals it once the list has loaded.
      tvAdd = right(string(com.ralrofen.common.R.string.label_add)).apply {
        visible(false)
        click {
          val user = UserManager.getInstance().getUser()
          // With no signed-in user the gold check is skipped and the flow goes straight to the
          // size check.
          if (user != null) {
            if (!user.isGold) {
              goUpgrade(
                from = "UPGRADE_OPEN_FROM_CUSTOM_WINK_PAGE"
              )
              return@click
            }
          }
          // For example, with three items loaded, 3 >= 3, so the max dialog shows.
          if (customWinkAdapter.data.size >= MAX_CUSTOM_WINK_SIZE) {
            showMaxDialog()
          } else {
            showAddCustomizedWinkDialog()
          }
        }
      }
    }

    // Unlike the toolbar action, this button does not check the list size before opening the add
    // dialog.
    btnAdd.click {
      val user = UserManager.getInstance().getUser()
      if (user != null) {
        if (!user.isGold) {
          goUpgrade(
            from = "UPGRADE_OPEN_FROM_CUSTOM_WINK_PAGE"
          )
          return@click
        }
      }
      showAddCustomizedWinkDialog()
    }

    // Both extras must be read before getCustomWinkList, because its callback uses them.
    editWinkPosition = intent.getIntExtra("wink_position", -1)
    showAddDialog = intent.getBooleanExtra("SHOW_ADD_DIALOG", false)

    // Must run before the load, since the load callback and the click handlers use the lateinit
    // customWinkAdapter.
    initCustomWinkList()
    getCustomWinkList()
    initUpgrade()
  }

  private fun initUpgrade() {
    val user = UserManager.getInstance().getUser()
    if (user != null) {
      if (!user.isGold) {
        tvUpgrade.visible()
        // setFlags replaces every paint flag with underline alone, so anti-aliasing is switched
        // back on in the next line.
        tvUpgrade.paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvUpgrade.paint.setAntiAlias(true);
        tvUpgrade.click {
          goUpgrade(
            from = "UPGRADE_OPEN_FROM_CUSTOM_WINK_PAGE"
          )
        }
      }
    }
  }

  private fun showAddCustomizedWinkDialog() {
    val dialog = AddCustomWinkDialog(this, {
      addCustomWink(it)
    }, this)
    dialog.show()
    addCustomWinkDialog = dialog
  }

  /**
   * The trimmed text is both sent to the API and stored in the new entity. On success the entity
   * goes in at index 0 with status 1 for a gold user, otherwise 0, and status 0 is what makes
   * addFooterView show the footer.
   */
  private fun addCustomWink(contentStr: String) {
    val subContent = contentStr.trim()
    ApiService.getApi().addCustomWink(subContent)
      .compose(RxUtil.ioMain())
      .compose(withLoading())
      .subscribe(HttpResultSubscriber(
        owner = this,
        onSuccess = {
          val customWinkEntity = CustomWinkEntity()
          customWinkEntity.id = it.id
          customWinkEntity.content = subContent
          val user = UserManager.getInstance().getUser()
          customWinkEntity.status = if (user != null && user.isGold) 1 else 0
          customWinkAdapter.addData(0, customWinkEntity)
          checkAddTextColor()

          saveCustomWinkListCache()
          addFooterView()

          loadingView.showContentView()

          showMaxTip()

          addCustomWinkDialog?.dismiss()
          EventBusHelper.post(AddOrEditWinksEvent())
        },
        onError = {
          ToastUtils.textToast(it.message)
        }
      ))
  }

  /**
   * For example, three items show the tip and hide the add action, while two items hide the tip
   * and show the add action.
   */
  private fun showMaxTip() {
    tvMaxTip.visible(customWinkAdapter.data.size >= MAX_CUSTOM_WINK_SIZE)
    if (tvAdd != null) {
      tvAdd!!.visible(customWinkAdapter.data.size < MAX_CUSTOM_WINK_SIZE)
    }
  }

  private fun saveCustomWinkListCache() {
    val user = UserManager.getInstance().getUser()
    // The user id is concatenated into the key, so each user's cache is separate. With no user,
    // Kotlin appends the text "null".
    val key = "KEY_CUSTOM_WINK_LIST_CACHE" + user?.userId
    SharedPreferenceUtil.put(
      key, JsonUtil.toJson(customWinkAdapter.data)
    )
  }

  private fun initCustomWinkList() {
    val linearLayoutManager = LinearLayoutManager(rvCustomWinkList.context)
    linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
    rvCustomWinkList.layoutManager = linearLayoutManager
    // The adapter reports the tapped item's position to showMoreDialog.
    customWinkAdapter = CustomWinkAdapter(::showMoreDialog)
    rvCustomWinkList.adapter = customWinkAdapter
    rvCustomWinkList.addLinearItemDecoration(space = dp2Px(20), includeEnd = true)
  }

  /**
   * The position is captured when the menu opens, and the edit and delete actions both use it
   * later.
   */
  private fun showMoreDialog(position: Int) {
    val diff = MoreDialog.Builder(this)
    diff.addEditItem(com.ralrofen.common.R.drawable.icon_auto_message_edit) {
      val user = UserManager.getInstance().getUser()
      if (user != null) {
        if (!user.isGold) {
          goUpgrade(
            from = "UPGRADE_OPEN_FROM_CUSTOM_WINK_PAGE"
          )
          return@addEditItem
        }
      }
      editCustomWink(position)
    }
    diff.addDeleteItem(com.ralrofen.common.R.drawable.icon_auto_message_delete) {
      val user = UserManager.getInstance().getUser()
      if (user != null) {
        if (!user.isGold) {
          goUpgrade(
            from = "UPGRADE_OPEN_FROM_CUSTOM_WINK_PAGE"
          )
          return@addDeleteItem
        }
      }
      showDeleteMessageDialog(position)
    }
    diff.cancelButton()
    diff.build().show()
  }

  private fun editCustomWink(position: Int) {
    // Reads the entity at the position and prefills the dialog with its content. The trimmed
    // result goes to the two-argument overload.
    val customWinkEntity = customWinkAdapter.data.get(position)
    val dialog = EditCustomWinkDialog(this, customWinkEntity.content, this, {
      editCustomWink(position, it.trim())
    })
    dialog.show()
    editCustomWinkDialog = dialog
  }


  /**
   * Sends the entity's id with the new text. On success every adapter entry with that id gets the
   * new content, and only the given position is redrawn.
   */
  private fun editCustomWink(position: Int, contentStr: String) {
    val customWinkEntity = customWinkAdapter.getItem(position)
    ApiService.getApi().editCustomWink(customWinkEntity.id, contentStr)
      .compose(RxUtil.ioMain())
      .compose(withLoading())
      .subscribe(HttpResultSubscriber(
        owner = this,
        onSuccess = {
          for (item in customWinkAdapter.data) {
            if (item.id == customWinkEntity.id) {
              item.content = contentStr
            }
          }
          customWinkAdapter.notifyItemChanged(position)

          saveCustomWinkListCache()

          editCustomWinkDialog?.dismiss()
          EventBusHelper.post(AddOrEditWinksEvent())
        },
        onError = {
          ToastUtils.textToast(it.message)
        }
      ))
  }

  private fun showDeleteMessageDialog(position: Int) {
    val diff = CustomAlertDialog(
      this,
      content = getString(R.string.delete_custom_wink_tip),
      leftText = string(com.ralrofen.common.R.string.label_NO),
      rightText = string(com.ralrofen.common.R.string.label_YES),
      rightAction = {
        deleteCustomWink(position)
      }
    )
    diff.show()
  }

  /**
   * The item is fetched before removal, so its id is still available for the event once the row is
   * gone.
   */
  private fun deleteCustomWink(position: Int) {
    val item = customWinkAdapter.getItem(position)
    ApiService.getApi().deleteCustomWink(item.id)
      .compose(RxUtil.ioMain())
      .compose(withLoading())
      .subscribe(HttpResultSubscriber(
        owner = this,
        onSuccess = {
          customWinkAdapter.removeAt(position)
          saveCustomWinkListCache()

          if (customWinkAdapter.data.isEmpty()) {
            // When the last item is removed, the empty view replaces the list. Otherwise the
            // footer check runs again.
            loadingView.showEmptyView()
          } else {
            addFooterView()
          }
          showMaxTip()
          checkAddTextColor()

          EventBusHelper.post(AddOrEditWinksEvent(item.id))
        },
        onError = {
          ToastUtils.textToast(it.message)
        }
      ))
  }

  /**
   * Shows the loading view, then requests the list. On failure an error view appears whose retry
   * calls this method again.
   */
  private fun getCustomWinkList() {
    loadingView.showLoading()
    CustomWinkManager.getInstance().requestCustomWinkList(this, {
      if (it.isNotEmpty()) {
        loadingView.showContentView()
        customWinkAdapter.setList(it)

        // The edit dialog opens only when the loaded list is non-empty.
        if (editWinkPosition != -1) {
          editCustomWink(editWinkPosition)
        }
      } else {
        loadingView.showEmptyView()
      }
      // Runs for both empty and non-empty results, so the footer and max tip always match the
      // loaded data.
      addFooterView()
      showMaxTip()

      // For example, with three items and no edit position, the max dialog shows and the requested
      // add dialog is skipped. With an edit position set, the max dialog is suppressed.
      if (customWinkAdapter.data.size >= MAX_CUSTOM_WINK_SIZE && editWinkPosition == -1) {
        showMaxDialog()
      } else if (showAddDialog) {
        showAddCustomizedWinkDialog()
      }

      checkAddTextColor()
    }, {
      loadingView.showErrorView {
        getCustomWinkList()
      }
    })
  }

  private fun checkAddTextColor() {
  }

  private fun showMaxDialog() {
    CustomAlertDialog(this,
      content = getString(R.string.custom_wink_more_than_tip),
      leftText = string(com.ralrofen.common.R.string.label_ok),
      leftAction = {}
    ).show()
  }

  private fun addFooterView() {
    // The footer is shown only when some item has status 0. The hasFooterLayout check keeps it
    // from being added twice. This method only adds the footer and never removes it.
    val goldStatusItem = customWinkAdapter.data.filter { it.status == 0 }
    if (goldStatusItem.isNotEmpty()) {
      if (!customWinkAdapter.hasFooterLayout()) {
        customWinkAdapter.removeAllFooterView()
        LayoutInflater.from(this).inflate(R.layout.custom_wink_footer_view, null).let {
          customWinkAdapter.addFooterView(it)
        }
      }
    }
  }


}

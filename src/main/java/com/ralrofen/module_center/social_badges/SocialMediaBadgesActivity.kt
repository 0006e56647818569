/*
 * Shows the user's social-media badge entries fetched from the server and opens a detail screen
 * when one is tapped. initView registers this activity on the event bus, sets up the toolbar,
 * starts the fetch, builds the adapter with its click handler and attaches it to the list. The
 * adapter reports the tapped position, status, account URL and attachments. The activity picks the
 * platform from the item's type code and passes everything to the detail route as extras. The list
 * is fetched again whenever a SocialMediaCertificationEvent arrives, for as long as the activity
 * stays registered, which lasts until onDestroy.
 */
package com.ralrofen.module_center.social_badges

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.SocialBadgesAttachmentEntity
import com.ralrofen.common.event.SocialMediaCertificationEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.ralrofen.common.R as CommonR

class SocialMediaBadgesActivity : BaseActivity() {
    private val rvList: RecyclerView by bind(R.id.rv_list)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    /**
     * Assigned in initView and filled by the success callback in initData, which replaces the
     * whole list on each load.
     */
    private lateinit var socialAdapter: SocialMediaBadgesAdapter

    override fun getLayoutId(): Int = R.layout.activity_social_media_badges

    override fun initView() {
        // Paired with the unregister in onDestroy, so onEvent can only reload the list while this
        // activity exists.
        EventBusHelper.register(this)
        getToolbar().apply {
            left(CommonR.drawable.icon_back).click { finish() }
            center(string(CommonR.string.get_social_media_badges_title))
        }

        initData()
        socialAdapter = SocialMediaBadgesAdapter().apply {
            // The handler looks up the item at the given position in the adapter's own data,
            // because the callback does not carry the type. Type codes "1" to "6" each pick a
            // platform, and any other code makes the tap do nothing.
            setOnItemClick { position, status, itemUrl, attachments ->
                when (this.data[position].type) {
                    "1" -> { // Tik Tok
                        // Status "0" is the row the adapter shows as pending, so tapping it opens
                        // nothing. Every other status, including unknown ones, opens the detail
                        // screen.
                        if (status != "0") {
                            go("/tabAppCenter/socialMediaBadgesDetail") {
                                withString("ITEM_NAME", string(CommonR.string.social_media_badges_tiktok))
                                // The shared tip template gets the platform name twice, then a
                                // domain made from the lowercased name plus ".com". For example, a
                                // name of Facebook gives facebook.com.
                                withString("ITEM_TIP", string(
                                    CommonR.string.social_media_badges_detail_tip,
                                    string(CommonR.string.social_media_badges_tiktok),
                                    string(CommonR.string.social_media_badges_tiktok),
                                    string(CommonR.string.social_media_badges_tiktok).lowercase() + ".com"
                                ))
                                withString("ITEM_URL", itemUrl)
                                withString("ITEM_STATUS", status)
                                // ITEM_TYPE repeats the matched type code, so the detail screen
                                // gets the same code this branch was chosen by.
                                withString("ITEM_TYPE", "1")
                                // The attachments arrive as a read-only List, but
                                // withParcelableArrayList needs an ArrayList, so they are copied
                                // into a new one. An empty list is still passed, never null.
                                withParcelableArrayList("ITEM_ATTACHMENTS", arrayListOf<SocialBadgesAttachmentEntity>().apply { addAll(attachments) })
                            }
                        }
                    }

                    "2" -> { // Facebook
                        if (status != "0") {
                            go("/tabAppCenter/socialMediaBadgesDetail") {
                                withString("ITEM_NAME", string(CommonR.string.social_media_badges_facebook))
                                withString("ITEM_TIP", string(
                                    CommonR.string.social_media_badges_detail_tip,
                                    string(CommonR.string.social_media_badges_facebook),
                                    string(CommonR.string.social_media_badges_facebook),
                                    string(CommonR.string.social_media_badges_facebook).lowercase() + ".com"
                                ))
                                withString("ITEM_URL", itemUrl)
                                withString("ITEM_STATUS", status)
                                withString("ITEM_TYPE", "2")
                                withParcelableArrayList("ITEM_ATTACHMENTS", arrayListOf<SocialBadgesAttachmentEntity>().apply { addAll(attachments) })

                            }
                        }
                    }

                    "3" -> { // YouTube
                        if (status != "0") {
                            go("/tabAppCenter/socialMediaBadgesDetail") {
                                withString("ITEM_NAME", string(CommonR.string.social_media_badges_youtube))
                                withString("ITEM_TIP", string(
                                    CommonR.string.social_media_badges_detail_tip,
                                    string(CommonR.string.social_media_badges_youtube),
                                    string(CommonR.string.social_media_badges_youtube),
                                    string(CommonR.string.social_media_badges_youtube).lowercase() + ".com"
                                ))
                                withString("ITEM_URL", itemUrl)
                                withString("ITEM_STATUS", status)
                                withString("ITEM_TYPE", "3")
                                withParcelableArrayList("ITEM_ATTACHMENTS", arrayListOf<SocialBadgesAttachmentEntity>().apply { addAll(attachments) })

                            }
                        }
                    }

                    "4" -> { // Twitter
                        if (status != "0") {
                            go("/tabAppCenter/socialMediaBadgesDetail") {
                                withString("ITEM_NAME", string(CommonR.string.social_media_badges_twitter))
                                withString("ITEM_TIP", string(
                                    CommonR.string.social_media_badges_detail_tip,
                                    string(CommonR.string.social_media_badges_twitter),
                                    string(CommonR.string.social_media_badges_twitter),
                                    string(CommonR.string.social_media_badges_twitter).lowercase() + ".com"
                                ))
                                withString("ITEM_URL", itemUrl)
                                withString("ITEM_STATUS", status)
                                withString("ITEM_TYPE", "4")
                                withParcelableArrayList("ITEM_ATTACHMENTS", arrayListOf<SocialBadgesAttachmentEntity>().apply { addAll(attachments) })

                            }
                        }
                    }

                    "5" -> { // Instagram
                        if (status != "0") {
                            go("/tabAppCenter/socialMediaBadgesDetail") {
                                withString("ITEM_NAME", string(CommonR.string.social_media_badges_instagram))
                                withString("ITEM_TIP", string(
                                    CommonR.string.social_media_badges_detail_tip,
                                    string(CommonR.string.social_media_badges_instagram),
                                    string(CommonR.string.social_media_badges_instagram),
                                    string(CommonR.string.social_media_badges_instagram).lowercase() + ".com"
                                ))
                                withString("ITEM_URL", itemUrl)
                                withString("ITEM_STATUS", status)
                                withString("ITEM_TYPE", "5")
                                withParcelableArrayList("ITEM_ATTACHMENTS", arrayListOf<SocialBadgesAttachmentEntity>().apply { addAll(attachments) })
                            }
                        }
                    }

                    "6" -> { // Other
                        if (status != "0") {
                            go("/tabAppCenter/socialMediaBadgesDetail") {
                                withString("ITEM_NAME", string(CommonR.string.social_media_badges_other))
                                // The other-platform branch uses a separate tip that takes no
                                // format arguments, since there is no platform name or domain to
                                // fill in.
                                withString("ITEM_TIP", string(
                                    CommonR.string.social_media_badges_detail_tip_other_platform
                                ))
                                withString("ITEM_URL", itemUrl)
                                withString("ITEM_STATUS", status)
                                withString("ITEM_TYPE", "6")
                                withParcelableArrayList("ITEM_ATTACHMENTS", arrayListOf<SocialBadgesAttachmentEntity>().apply { addAll(attachments) })
                            }
                        }
                    }
                }
            }
        }

        // A vertical linear list. The adapter is attached here, after it has been fully built with
        // its click handler.
        rvList.apply {
            layoutManager = LinearLayoutManager(this@SocialMediaBadgesActivity)
            adapter = socialAdapter
        }
    }

    /**
     * Shows the loading state, then requests the badge list. Both the success and the error path
     * switch back to the content view, so the spinner never stays up. On error the current list is
     * kept and the exception message is shown as a toast.
     */
    private fun initData() {
        dataLoading.showLoading()
        ApiService.api.getSocialBadgesList()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = { data ->
                dataLoading.showContentView()
                socialAdapter.setList(data)
            }, onError = { ex ->
                dataLoading.showContentView()
                ToastUtils.textToast(ex.message)
            }))
    }

    /**
     * Delivered on the main thread, so initData can touch the views directly. Each certification
     * event triggers a full reload of the list from the server.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SocialMediaCertificationEvent) {
        initData()
    }

    override fun onDestroy() {
        // Unregisters before the superclass teardown so no event can reach this activity after it
        // is destroyed.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}

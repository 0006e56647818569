/*
 * Turns a fixed list of ListUserEntity into views for a swipe card stack. getView builds one of
 * three cards depending on userId. The liked-me card is built by showLikesMe on a fresh item_card.
 * The dating gallery card is built by getDatingGalleryView from the service config. Every other
 * entry becomes a profile card, whose ViewHolder is cached in the view tag and refilled on each
 * call. Profile fields combine the entity with the current user from UserManager, labels from
 * TypeConfig and boolean resource flags. The liked-me card reads counts from BadgeManager and
 * CardDataManger, and its buttons drive the parent SwipeFlingView or open the upgrade route.
 */
package adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.CardDataManger
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.spark.R
import com.ralrofen.common.R as CommonR

import java.util.Locale

import widget.swipeFlingView.SwipeFlingView

/**
 * The adapter holds a reference to dataList, so count, items and views follow whatever that list
 * contains when they are asked for.
 */
class SwipeCardAdapter(private val context: Context, private val dataList: List<ListUserEntity>) : BaseAdapter() {
    override fun getCount(): Int {
        return dataList.size
    }

    override fun getItem(position: Int): ListUserEntity {
        return dataList[position]
    }

    /**
     * Ids come from the entity's hashCode, so two equal entities get the same id.
     */
    override fun getItemId(position: Int): Long {
        return dataList[position].hashCode().toLong()
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val userEntity = dataList[position]
        // "-2" marks the liked-me card, "-3" the dating gallery card
        if (userEntity.userId == "-2") {
            // This always inflates a fresh item_card, and builds a throwaway ViewHolder
            // without saving it to the tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_card, parent, false)
            showLikesMe(ViewHolder(convertView))
            return convertView
        } else if (userEntity.userId == "-3") {
            // If the gallery config has an empty photoId or src, control falls through and the
            // entry is built as a normal profile card.
            val card = ServiceConfigManager.instance.getDatingGalleryCard()
            if (card.photoId.isNotEmpty() && card.src.isNotEmpty()) {
                // The gallery view is inflated anew each time and never gets a tag, so it never
                // enters the holder path below.
                val datingGalleryView = getDatingGalleryView(parent, card.src)
                val ivHead = datingGalleryView.findViewById<ImageView>(R.id.ivHead)
                ivHead.load(card.src, radius = dimen(datingGalleryView.context, R.dimen.corner_spark_card), cropInfo = userEntity.cropInfo)
                return datingGalleryView
            }
        }
        // A recycled view without a tag, such as an untagged liked-me or gallery view, is not
        // reused; a new item_card with a tagged holder replaces it.
        if (convertView == null || convertView.tag == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_card, parent, false)
            val viewHolder = ViewHolder(convertView)
            convertView!!.tag = viewHolder
        }
        // Every field below is set again on each call, because a reused holder still shows values
        // from an earlier position.
        val holder = convertView!!.tag as ViewHolder
        holder.ivHead.load(userEntity.avatar, radius = dimen(context, R.dimen.corner_spark_card), cropInfo = userEntity.cropInfo)
        val count = userEntity.photoCnt
        // The photo count badge shows only for two or more photos: photoCnt 3 shows "3", and
        // photoCnt 1 hides the badge.
        if (count > 1) {
            holder.tvPhotoNum.text = "$count"
            holder.tvPhotoLyt.visible()
        }else
            holder.tvPhotoLyt.gone()

        // For example, username "anna" and age 25 give "ANNA, 25"; Locale.ROOT keeps the
        // uppercasing the same in every device locale.
        holder.tvUsername.text = "${userEntity.username.uppercase(Locale.ROOT)}, ${userEntity.age}"
        holder.ivVerify.visible(userEntity.isVerified)

        val incomeVerify = userEntity.incomeVerified()
        val multimillionaireVerify = userEntity.multiMillionaireVerified()
        // The condition reduces to income check OR M check. The first clause covers income passing
        // while M fails, and the second covers M passing, so either one shows the icon.
        holder.ivVerifyIncome.visible(
            (userNeedShowVerifyIncomeIcon(incomeVerify, userEntity.gender) && !userNeedShowVerifyMIcon(multimillionaireVerify, userEntity.gender))
                    || userNeedShowVerifyMIcon(multimillionaireVerify, userEntity.gender))
        // The multimillionaire icon is hidden on every card; that status only feeds the
        // ivVerifyIncome decision above.
        holder.ivMultimillionaire.visible(false)
        val gender = TypeConfig.instance.typeGender.getValueByKey(userEntity.gender, true)
        // Gender leads the info line only when the is_bc_genders flag is on and the lookup
        // returned a label, giving for example "Female, " before the location.
        val info = if (boolean__4(CommonR.bool.is_bc_genders) && gender.isNotEmpty()) "$gender, " else ""
        holder.tvInfo.text = "$info${UserHelper.getExtendLocation(userEntity)}"
        // Both overlays are reset to fully transparent on each bind, so a reused view starts with
        // no like or dislike overlay showing.
        holder.ivLike.imageAlpha = 0
        holder.ivDislike.imageAlpha = 0
        // The online and recently online branches set the label text of tvUserOnline while keeping
        // it hidden. Only the else branch also hides tvOnline and tvOnlineRecently.
        when {
            userEntity.isOnline() -> holder.tvUserOnline.let {
                it.gone()
                it.text = string(CommonR.string.label_online)
            }
            userEntity.isOnLineRecently() -> holder.tvUserOnline.let {
                it.gone()
                it.text = string(CommonR.string.label_online_recently)
            }
            else -> {
                holder.tvUserOnline.gone()
                holder.tvOnline.gone()
                holder.tvOnlineRecently.gone()
            }
        }
        // The need_living_with flag gates this line; even with the flag on, an empty value from
        // getLivingWithValue hides the view.
        if (boolean__4(CommonR.bool.need_living_with)) {
            val livingWith = UserHelper.getLivingWithValue(userEntity.disability)
            holder.tvLivingWith.text = livingWith
            holder.tvLivingWith.visible(livingWith.isNotEmpty())
        } else
            holder.tvLivingWith.gone()

        // Only a gold user sees the liked-me tip, and only on entities where isLikedMe is true.
        // The Lottie animation starts only when it is not already running, so rebinding does not
        // restart it.
        val user = UserManager.instance.getUser()
        if (user != null && user.isGold()) {
            holder.likedMeTip.visible(userEntity.isLikedMe())
            holder.ivLikeAnim.setSafeMode(true)
            if (!holder.ivLikeAnim.isAnimating) {
                holder.ivLikeAnim.playAnimation()
            }
        } else
            holder.likedMeTip.gone()

        // The logo is shown in its selected state when lightLgbtLogo is true; otherwise it is
        // hidden.
        holder.ivLgbt.let {
            if (userEntity.lightLgbtLogo()) {
                it.isSelected = true
                it.visible()
            } else
                it.gone()
        }

        // An occupation key with no label hides the view. A label of "Other", or the key
        // 0x800000L, is shown as "Other occupation".
        val occupation = TypeConfig.instance.typeOccupation.getValueByKey(userEntity.occupation)
        if (occupation.isNotEmpty()) {
            holder.tvOccupation.visible()
            holder.tvOccupation.text = if (occupation == "Other" || userEntity.occupation == 0x800000L) "Other occupation" else occupation
        } else
            holder.tvOccupation.gone()

        // Relocation shows only when need_relocate is on and relocationPreference is exactly 1.
        holder.tvRelocation.visible(boolean__4(CommonR.bool.need_relocate) && userEntity.relocationPreference == 1L)
        return convertView
    }

    /**
     * Download fetches the image at url as a file through Glide, into a DatingGalleryTarget built
     * on this view. See more routes to the dating gallery tab. Both labels are passed to
     * keepOriginTextSize with 12F.
     */
    private fun getDatingGalleryView(parent: ViewGroup, url: String): View {
        val view = UIHelper.inflate(context, R.layout.item_spark_dating_gallery, parent, false)
        view.findViewById<View>(R.id.tv_download).click {
            Glide.with(view).asFile().load(url).into(object : DatingGalleryTarget(view) {})
        }
        view.findViewById<View>(R.id.tv_see_more).click { go("/tabAppCenter/dating_gallery") }
        view.findViewById<TextView>(R.id.tv_download).keepOriginTextSize(12F)
        view.findViewById<TextView>(R.id.tv_see_more).keepOriginTextSize(12F)
        return view
    }


    @SuppressLint("SetTextI18n")
    private fun showLikesMe(holder: ViewHolder) {
        holder.vsLikedMe.visible()
        holder.viewLayer.gone()

        val view = holder.rootView
        val rvLikesMeList = view.findViewById<RecyclerView>(R.id.rv_likes_me_list)
        val btLikesMeBuy = view.findViewById<Button>(R.id.bt_likes_me_buy)
        val btLikesMeOk = view.findViewById<TextView>(R.id.bt_likes_me_ok)
        val tvLikesMeContent = view.findViewById<TextView>(R.id.tv_likes_me_content)
        //stack卡片布局
        val stackLayout = view.findViewById<ConstraintLayout>(R.id.liked_me_stack)
        val badgeEntity = BadgeManager.instance.badgeLiveData.value
        var likesMeCount = badgeEntity?.likedMe ?: 0
        if (likesMeCount == 0) likesMeCount = CardDataManger.instance.likedMeList.size
        //likesMeCount >= 5 时用5张头像的stackLayout
        if (likesMeCount < 5 || CardDataManger.instance.likedMeList.size < 5) {
            rvLikesMeList.visible()
            stackLayout.gone()
            // The decoration is added on each call; here the view is always freshly inflated, so
            // it ends up with one decoration.
            rvLikesMeList.addItemDecoration(LikesMeItemDecoration())
            val rvAdapter = CardLikedMeAdapter(likesMeCount)
            val likedMeList = CardDataManger.instance.likedMeList
            // The last entity of likedMeList gets userId "-2" before the list is handed to
            // CardLikedMeAdapter along with the count.
            likedMeList.last().userId = "-2"
            rvAdapter.addData(likedMeList)
            rvLikesMeList.adapter = rvAdapter
        } else {
            rvLikesMeList.gone()
            stackLayout.visible()

            val headList = CardDataManger.instance.likedMeList
            // The same "-2" mark is applied here, and the first five avatars fill the stack images
            // as circles.
            headList.last().userId = "-2"
            val oneIv = view.findViewById<ImageView>(R.id.image_one)
            oneIv.load(headList[0].avatar, isAvatar = true, isCircle = true)
            val twoIv = view.findViewById<ImageView>(R.id.image_two)
            twoIv.load(headList[1].avatar, isAvatar = true, isCircle = true)
            val threeIv = view.findViewById<ImageView>(R.id.image_three)
            threeIv.load(headList[2].avatar, isAvatar = true, isCircle = true)
            val fourIv = view.findViewById<ImageView>(R.id.image_four)
            fourIv.load(headList[3].avatar, isAvatar = true, isCircle = true)
            val fiveIv = view.findViewById<ImageView>(R.id.image_five)
            fiveIv.load(headList[4].avatar, isAvatar = true, isCircle = true)
            val tvCount = view.findViewById<TextView>(R.id.tv_count)
            tvCount.visible()
            // Counts above 99 show "99+": 150 gives "99+" and 42 gives "42".
            tvCount.text = if (likesMeCount > 99) "99+" else "$likesMeCount"
        }


        // The message is a count phrase followed by the first-move and buy texts. Above 99 uses
        // the plural string with "99+", 2 to 99 the plural with the number, and 0 or 1 the
        // singular.
        val likedMeBuilder = StringBuilder()
        likedMeBuilder.append(
            if (likesMeCount > 99) {
                "${string(CommonR.string.you_received_s_likes, "99+")} "
            } else {
                if (likesMeCount > 1) "${context.getString(CommonR.string.you_received_s_likes, likesMeCount)} "
                else "${context.getString(CommonR.string.you_received_s_like, likesMeCount)} "
            }
        )
        likedMeBuilder.append("${string(CommonR.string.they_made_first_move)} ${string(CommonR.string.buy_who_liked_you)}")
        tvLikesMeContent.text = "$likedMeBuilder"
        // OK expects the card to sit two levels below a SwipeFlingView and swipes it left through
        // selectLeft.
        btLikesMeOk.click { view.parent.parent.run { (this as SwipeFlingView).selectLeft() } }
        // The buy label is "reveal all" when there is more than one like, otherwise "reveal".
        // Tapping it opens the upgrade route and logs a purchase event.
        btLikesMeBuy.text = if (likesMeCount > 1) string(CommonR.string.label_reveal_all) else string(CommonR.string.label_reveal)
        btLikesMeBuy.click {
            goUpgrade("PAYMENT_BANNER_INDEX_ADMIRERS", from = "Spark_who_likes_me")
            AnalysisHelper.logEvent("Discover_Spark_Likes_me_Purchase")
        }
    }


    /**
     * Binds each card child view by id from rootView through the bind delegate; getView tags
     * item_card views with this holder so later calls can reuse it.
     */
    class ViewHolder(val rootView: View) {
        val viewLayer: View by bind(rootView, R.id.view_layer)
        val ivHead: ImageView by bind(rootView, R.id.ivHead)
        val tvOnline: TextView by bind(rootView, R.id.tvOnline)
        val tvPhotoNum: TextView by bind(rootView, R.id.tvPhotoNum)
        val tvPhotoLyt: LinearLayout by bind(rootView, R.id.tvPhotoLyt)
        val tvUsername: TextView by bind(rootView, R.id.tvUsername)
        val ivPremium: ImageView by bind(rootView, R.id.ivPremium)
        val ivVerifyIncome: ImageView by bind(rootView, R.id.ivVerifyIncome)
        val ivMultimillionaire: ImageView by bind(rootView, R.id.ivMultimillionaire)
        val ivVerify: ImageView by bind(rootView, R.id.ivVerify)
        val tvInfo: TextView by bind(rootView, R.id.tvInfo)
        val ivLike: ImageView by bind(rootView, R.id.ivLike)
        val ivDislike: ImageView by bind(rootView, R.id.ivDislike)
        val tvUserOnline: TextView by bind(rootView, R.id.tv_online)
        val tvOnlineRecently: TextView by bind(rootView, R.id.tvOnlineRecently)
        val vsLikedMe: ViewStub by bind(rootView, R.id.vsLikedMe)
        val tvLivingWith: TextView by bind(rootView, R.id.tvLivingWith)
        val likedMeTip: FrameLayout by bind(rootView, R.id.ll_like_tip)
        val ivLikeAnim: LottieAnimationView by bind(rootView, R.id.ivLikeAnim)
        val ivLgbt: ImageView by bind(rootView, R.id.ivLgbt)
        val tvOccupation: TextView by bind(rootView, R.id.tvOccupation)
        val tvRelocation: TextView by bind(rootView, R.id.tvRelocation)
    }

}

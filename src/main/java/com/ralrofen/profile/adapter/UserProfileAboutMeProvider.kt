/*
 * Binds one text section of a user profile, chosen by comparing the row's item with the TYPE_ keys
 * of UserProfileBaseAdapter. The user comes from the owning adapter, not from the item. Each init
 * method sets the label and passes the section's text through replaceBlankLeaveOne with "\n". A
 * non-empty result goes into the ExpandableTextView with a wrap-content row height. An empty
 * result sets the row height to 0, so the section takes no space. Some sections also set the
 * collapsed line limit, and the quote section shows an author line that convert hides first on
 * every bind.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.addEndImage
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

class UserProfileAboutMeProvider : BaseItemProvider<Any>() {

    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_ABOUT_ME.toInt()

    override val layoutId: Int = R.layout.item_profile_about_me

    /**
     * Items here are the section keys themselves, not data objects, which is why they are compared
     * with ==.
     */
    override fun convert(helper: BaseViewHolder, item: Any) {
        // The cast throws if this provider is attached to any adapter other than
        // UserProfileBaseAdapter.
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val tvLabel = helper.getView<TextView>(R.id.tv_label_about_me)
        val tvContent = helper.getView<ExpandableTextView>(R.id.tv_content_about_me)
        // The author line is hidden on every bind, so only the quote section, which may show it
        // again, ever displays it.
        helper.setGone(R.id.tv_profile_author, true)
        // Any other key binds nothing, so a recycled row keeps its previous text and height.
        if (item == UserProfileBaseAdapter.TYPE_ABOUT_ME) {//关于我
            initAboutMe(user, tvContent, tvLabel, helper)
        } else if (item == UserProfileBaseAdapter.TYPE_ABOUT_MATCH) {
            initAboutMatch(user, tvContent, tvLabel, helper)
        } else if (item == UserProfileBaseAdapter.TYPE_FRIENDLY_JOKE) {
            initFriendlyJoke(user, tvContent, tvLabel, helper)
        } else if (item == UserProfileBaseAdapter.TYPE_EXPERIENCE_CONDITION) {
            initExperienceCondition(user, tvContent, tvLabel, helper)
        } else if (item == UserProfileBaseAdapter.TYPE_MY_FAVORITE_IS) {
            initFavoriteIs(user, tvContent, tvLabel, helper)
        } else if (item == UserProfileBaseAdapter.TYPE_MY_PERSONALITY) {
            initPersonality(user, tvContent, tvLabel, helper)
        } else if (item == UserProfileBaseAdapter.TYPE_QUOTE) {
            initQuoteStory(user, tvContent, tvLabel, helper)
        } else if (item == UserProfileBaseAdapter.TYPE_WISH_GOAL) {
            initWishGoal(user, tvContent, tvLabel, helper)
        }
    }

    private fun initRecommendCommunity(
        user: UserEntity,
        tvContent: ExpandableTextView,
        tvLabel: TextView,
        helper: BaseViewHolder
    ) {
        tvLabel.text =
            string(
                com.ralrofen.common.R.string.label_recommend_community_s,
                string(com.ralrofen.common.R.string.app_short_name)
            )
        // The raw field goes into replaceBlankLeaveOne without a null check, so emptiness is
        // judged on the returned text.
        val content = replaceBlankLeaveOne(user.thingsRecommendToCommunity.content, "\n")
        if (content.isNotEmpty()) {
            // Height is set in both branches because rows are recycled. A row zeroed for an empty
            // section must get wrap-content back when it is reused for a filled one.
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(content)
        } else {
            // Height 0 keeps the row in the adapter but gives it no space. The label and content
            // views are left holding whatever they had.
            helper.itemView.layoutParams.height = 0
        }
    }

    private fun initWishGoal(
        user: UserEntity,
        tvContent: ExpandableTextView,
        tvLabel: TextView,
        helper: BaseViewHolder
    ) {
        tvLabel.text = string(com.ralrofen.common.R.string.app_center_my_life_wish_title)
        // Only this section adds the icon_new_tip drawable after its label.
        tvLabel.addEndImage(com.ralrofen.common.R.drawable.icon_new_tip)
        // wishGoal and its content are nullable, and a null at either level counts the same as
        // empty text, which hides the row.
        val content = user.wishGoal?.content?.let { replaceBlankLeaveOne(it, "\n") }
        if (content.isNullOrEmpty()) {
            helper.itemView.layoutParams.height = 0
        } else {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(content)
        }
    }

    private fun initPersonality(
        userEntity: UserEntity,
        tvContent: ExpandableTextView,
        tvLabel: TextView,
        helper: BaseViewHolder
    ) {
        tvLabel.text = string(com.ralrofen.common.R.string.label_my_personality)
        val content = replaceBlankLeaveOne(userEntity.personalityDesc, "\n")
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(content)
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    private fun initQuoteStory(
        userEntity: UserEntity,
        tvContent: ExpandableTextView,
        tvLabel: TextView,
        helper: BaseViewHolder
    ) {
        // Only quote, favorite, about me and about match set a collapsed limit. Personality,
        // experience, friendly joke and wish goal keep whatever limit this view got in its
        // previous bind.
        tvContent.setLimitedMaxLines(3)
        val tvAuthor = helper.getView<TextView>(R.id.tv_profile_author)
        tvLabel.text = string(com.ralrofen.common.R.string.edit_profile_quote_story)
        // A non-empty smallerContent is formatted into profile_author and shown. An empty one
        // hides the author line.
        if (userEntity.myFavoriteDailyQuotes.smallerContent.isNotEmpty()) {
            tvAuthor.visible()
            tvAuthor.text =
                string(
                    com.ralrofen.common.R.string.profile_author,
                    userEntity.myFavoriteDailyQuotes.smallerContent
                )
        } else {
            tvAuthor.gone()
        }
        val content = replaceBlankLeaveOne(userEntity.myFavoriteDailyQuotes.content, "\n")
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Quotes are added only for display. The emptiness check runs on the unquoted text, so
            // an empty quote still hides the row.
            tvContent.setOriginalText("\"" + content + "\"")
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    private fun initExperienceCondition(
        userEntity: UserEntity,
        tvContent: ExpandableTextView,
        tvLabel: TextView,
        helper: BaseViewHolder
    ) {
        tvLabel.text = string(com.ralrofen.common.R.string.label_profile_experience_tip)
        val content = replaceBlankLeaveOne(userEntity.learnedFromExperience, "\n")
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(content)
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    private fun initAboutMe(
        userEntity: UserEntity,
        tvContent: ExpandableTextView,
        tvLabel: TextView,
        helper: BaseViewHolder
    ) {
        // About me and about match collapse after 8 lines, while favorite and quote collapse after
        // 3.
        tvContent.setLimitedMaxLines(8)
        tvLabel.text = string(com.ralrofen.common.R.string.label_about_me)
        val content = replaceBlankLeaveOne(userEntity.about, "\n")
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(content)
        } else {
            helper.itemView.layoutParams.height = 0
        }

    }

    private fun initFriendlyJoke(
        userEntity: UserEntity,
        tvContent: ExpandableTextView,
        tvLabel: TextView,
        helper: BaseViewHolder
    ) {
        // A zero count gives empty parentheses. For example, 0 gives the label plus "()" and 3
        // gives the label plus "(3)".
        val count = if (userEntity.friendlyJokeCnt == 0) {
            ""
        } else {
            userEntity.friendlyJokeCnt.toString()
        }
        tvLabel.text = string(com.ralrofen.common.R.string.edit_profile_friendly_jokes) + "($count)"
        val jokes = replaceBlankLeaveOne(userEntity.friendlyJoke, "\n")
        // The row hides based on the joke text alone, so a non-zero count with empty text still
        // gives a zero-height row.
        if (jokes.isNotEmpty()) {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(jokes)
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    private fun initFavoriteIs(
        userEntity: UserEntity,
        tvContent: ExpandableTextView,
        tvLabel: TextView,
        helper: BaseViewHolder
    ) {
        tvContent.setLimitedMaxLines(3)
        tvLabel.text = string(com.ralrofen.common.R.string.label_my_fav_is)
        // userFavorites is read directly, and only its content, after replaceBlankLeaveOne,
        // decides whether the row shows.
        val content = replaceBlankLeaveOne(userEntity.userFavorites.content, "\n")
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(content)
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    private fun initAboutMatch(
        userEntity: UserEntity,
        tvContent: ExpandableTextView,
        tvLabel: TextView,
        helper: BaseViewHolder
    ) {
        tvContent.setLimitedMaxLines(8)
        tvLabel.text = string(com.ralrofen.common.R.string.About_my_match)
        val matchAbout = replaceBlankLeaveOne(userEntity.matchAbout, "\n")
        if (matchAbout.isNotEmpty()) {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(matchAbout)
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }
}

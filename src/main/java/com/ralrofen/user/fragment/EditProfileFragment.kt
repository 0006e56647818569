/*
 * Builds the edit-profile page from section editors kept in the editors map from editor.base,
 * keyed by class. initView clears that map, puts in one instance of each editor and attaches the
 * BaseEditor ones at once. It also hands the update helper to the view model. Event handlers later
 * find editors by class and refresh only that section; a basic-info change refreshes all of them.
 * onDestroyView unregisters from the bus, disposes both helpers and empties the map, so no editor
 * is kept past the view.
 */
package com.ralrofen.user.fragment

import android.view.View
import android.widget.ScrollView
import androidx.fragment.app.viewModels
import com.ralrofen.common.event.SpotifyMusicChangeEvent
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.event.UpdateExperienceEvent
import com.ralrofen.common.event.UpdateFavoriteThingEvent
import com.ralrofen.common.event.UpdateHelpCenterEvent
import com.ralrofen.common.event.UpdateMoreInfoStoryEvent
import com.ralrofen.common.event.UpdateSpecificQuestionEvent
import com.ralrofen.common.event.VolunteerWorkEvent
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.editor.BaseEditor
import com.ralrofen.user.fragment.editor.BusinessOwnEditor
import com.ralrofen.user.fragment.editor.CropStateEditor
import com.ralrofen.user.fragment.editor.ExperienceEditor
import com.ralrofen.user.fragment.editor.FavoriteThingEditor
import com.ralrofen.user.fragment.editor.FriendlyJokesEditor
import com.ralrofen.user.fragment.editor.HelpCenterEditor
import com.ralrofen.user.fragment.editor.MainInfoEditor
import com.ralrofen.user.fragment.editor.MoreInfoBusinessEditor
import com.ralrofen.user.fragment.editor.MyFavoriteEditor
import com.ralrofen.user.fragment.editor.OccupationEditor
import com.ralrofen.user.fragment.editor.PersonalityEditor
import com.ralrofen.user.fragment.editor.PositiveSinceEditor
import com.ralrofen.user.fragment.editor.ProfileTipsEditor
import com.ralrofen.user.fragment.editor.RecommendCommunityEditor
import com.ralrofen.user.fragment.editor.SpecificQuestionsEditor
import com.ralrofen.user.fragment.editor.SpotifyMusicEditor
import com.ralrofen.user.fragment.editor.VolunteerEditor
import com.ralrofen.user.fragment.editor.base.BaseEditor2
import com.ralrofen.user.fragment.editor.base.editors
import com.ralrofen.user.fragment.editor.base.getEditor
import com.ralrofen.user.fragment.editor.base.updateEditor
import com.ralrofen.user.fragment.utils.ProfileScrollHelper
import com.ralrofen.user.infoStuff.StuffDataViewModel
import com.ralrofen.user.infoStuff.helper.ProfileViewUpdateHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 编辑资料: the edit tab of EditProfileActivity, one editor per section. The page scrolls to the
 * section the opening intent names (ProfileScrollHelper), and the stuff dialogs refresh the rows
 * through stuffUiHelper.
 */
class EditProfileFragment : BaseFragment() {

    private val scrollView by bind<ScrollView>(R.id.scrollView)
    /**
     * Scoped to this fragment, so the stuff dialogs share this model only if they ask for it from
     * this fragment.
     */
    private val stuffModel by viewModels<StuffDataViewModel>()

    /**
     * Set in initView and disposed, but not set to null, in onDestroyView.
     */
    var profileScrollHelper: ProfileScrollHelper? = null
    var stuffUiHelper: ProfileViewUpdateHelper? = null

    override val layoutResId = R.layout.fragment_edit_profile

    override fun initView(root: View) {
        EventBusHelper.register(this)
        // Reads the target section from the activity's intent, not from the fragment's arguments.
        profileScrollHelper = ProfileScrollHelper(requireActivity().intent, scrollView)
        stuffUiHelper = ProfileViewUpdateHelper()
        // Observers of uiHelperLiveData get this fragment's helper, and a new helper whenever the
        // view is created again.
        stuffModel.uiHelperLiveData.value = stuffUiHelper
        // The map lives outside the fragment and is also cleared on destroy. Clearing it here as
        // well means a new view starts with only the new instances.
        editors.clear()
        // Keyed by javaClass, so each class has one entry and a second instance of a class would
        // replace the first. The list holds seventeen editors.
        listOf(
            MainInfoEditor(this), OccupationEditor(this), PositiveSinceEditor(this), PersonalityEditor(this),
            MyFavoriteEditor(this), FavoriteThingEditor(this), SpotifyMusicEditor(this), SpecificQuestionsEditor(this),
            ExperienceEditor(this), FriendlyJokesEditor(this), HelpCenterEditor(this), VolunteerEditor(this),
            BusinessOwnEditor(this), MoreInfoBusinessEditor(this), RecommendCommunityEditor(this),
            ProfileTipsEditor(this), CropStateEditor(this)
        ).forEach { editors[it.javaClass] = it }
        // The BaseEditor2 ones attach themselves once the fragment is started.
        editors.values.filterIsInstance<BaseEditor>().forEach { it.attach() }
    }

    /**
     * Smooth-scrolls the page back to its top.
     */
    fun scrollToTop() = scrollView.smoothScrollTo(0, 0)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateBasicInfo(event: UpdateBasicInfoSuccessEvent) {
        // BaseEditor2 is checked first. An editor that is neither type is not refreshed.
        editors.values.forEach {
            when (it) {
                is BaseEditor2 -> it.update()
                is BaseEditor -> it.update()
            }
        }
    }

    /**
     * updateEditor refreshes only the editor registered under the given class and leaves the
     * others as they are.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateFavoriteThing(event: UpdateFavoriteThingEvent) = updateEditor(FavoriteThingEditor::class.java)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVolunteerWork(event: VolunteerWorkEvent) = updateEditor(VolunteerEditor::class.java)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateHelpCenter(event: UpdateHelpCenterEvent) = updateEditor(HelpCenterEditor::class.java)

    /** Posted before the queued save reaches the stored user, so the editor takes the event's text. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateExperience(event: UpdateExperienceEvent) { getEditor(ExperienceEditor::class.java)?.updateContent(event.content) }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateSpecificQuestion(event: UpdateSpecificQuestionEvent) = updateEditor(SpecificQuestionsEditor::class.java)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSpotifyMusicChange(event: SpotifyMusicChangeEvent) = updateEditor(SpotifyMusicEditor::class.java)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMoreInfoStory(event: UpdateMoreInfoStoryEvent) {
        // Only the "thingsRecommendToCommunity" type concerns this page; any other type is
        // ignored.
        if (event.type == "thingsRecommendToCommunity") updateEditor(RecommendCommunityEditor::class.java)
    }

    override fun onDestroyView() {
        // Unregistered before the map is cleared, so no event handler looks up an editor after
        // they are gone.
        EventBusHelper.unregister(this)
        profileScrollHelper?.dispose()
        stuffUiHelper?.dispose()
        editors.clear()
        super.onDestroyView()
    }
}

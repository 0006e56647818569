/*
 * Runs the App Center's photo, help and first-date boards through their screens and checks each
 * action against the server: likes and votes land as pairs or sets, comments are stored and shown
 * on a reopened page, own comments are deleted through a menu and a yes prompt, and a refresh
 * drops a help request removed on the server. Records the tests need from other members are
 * planted under server.lock or through Center.photo before a screen opens. One test opens a
 * WsManager connection, which the After method stops so it does not outlive that test.
 */
package com.ralrofen.module_center

import android.graphics.Color
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.center
import com.chad.library.adapter.base.BaseQuickAdapter
import com.github.chrisbanes.photoview.PhotoView
import com.ralrofen.common.activity.photo.AddPhotoActivity
import com.ralrofen.common.data.entity.PictureEntity
import com.ralrofen.common.data.entity.TypePhotoFeedEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.module_center.datinggallery.DatingGalleryActivity
import com.ralrofen.module_center.firstdateidea.FirstDateIdeaActivity
import com.ralrofen.module_center.help.DetailHelpCenterActivity
import com.ralrofen.module_center.help.HelpCenterActivity
import com.ralrofen.module_center.pet.PetFeedActivity
import com.ralrofen.module_center.showoff.ShowOffYourPicsActivity
import com.ralrofen.module_center.showoff.ShowOffYourPicsAddActivity
import com.ralrofen.module_center.showoff.ShowOffYourPicsDetailActivity
import com.ralrofen.user.UserBackend
import com.ralrofen.user.activity.EditMyFirstDateIdeaActivity
import com.ralrofen.user.activity.ManagePhotoActivity
import com.ralrofen.user.adapter.ManagePhotoAdapter
import com.ralrofen.user.fragment.PetPhotoFragment
import com.ralrofen.user.fragment.PublicPhotoFragment
import com.ralrofen.user.addTile
import com.ralrofen.user.grant
import com.ralrofen.user.uploadOne
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.shizhefei.view.indicator.FixedIndicatorView
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn
import com.ralrofen.user.R as UserR

/** The App Center's photo feed (its add page posts a photo from its add tile, with a brand and about) and pet feed (its upload adds a photo to Manage photos' pet album), dating gallery, help center and first date ideas (one added in the editor; a category counts its children's ideas; the data file's sent to a chat, where it shows with its text, and its chat icon opens that chat), each liked or voted, and commented on. */
@RunWith(RobolectricTestRunner::class)
class CenterVotesTest : MemberTest() {
    private val server get() = Center.server
    /**
     * Set only by the first-date test; null otherwise, so close() does nothing.
     */
    private var socket: WsManager? = null

    @After
    fun close() { socket?.stopConnect() }

    @Test
    fun aShownOffPhotoIsLikedAndCommented() {
        // Bob gets a stored photo of type 5, kept by attach id so his row can be found in the
        // feed.
        val me = Center.signIn("dan"); val bob = Members.add("bob"); val photo = Center.photo(bob, 5)
        val feed = Center.open(8, ShowOffYourPicsActivity::class.java)
        val list = feed.findViewById<RecyclerView>(R.id.dataList)
        // The feed must hold bob's photo before the add page is opened.
        StandIn.until { (list.adapter as BaseQuickAdapter<*, *>).data.isNotEmpty() }
        StandIn.tap(feed.findViewById(R.id.tv_add))
        val add = StandIn.next(ShowOffYourPicsAddActivity::class.java)
        add.findViewById<EditText>(R.id.et_brand).setText("Rolex")
        add.findViewById<EditText>(R.id.et_price).setText("A gift from my father")
        assertFalse(add.findViewById<TextView>(R.id.tv_send).isEnabled) // no photo yet
        // Uses the default edited = true: the photo goes through the gallery and then the photo
        // editor.
        Boards.addPhoto(add, add.findViewById(R.id.rv_luxury_photo))
        StandIn.until { add.findViewById<TextView>(R.id.tv_send).isEnabled }
        assertTrue(add.findViewById<TextView>(R.id.tv_send).isEnabled)
        StandIn.tap(add.findViewById(R.id.tv_send))
        StandIn.until { add.isFinishing }
        assertTrue(add.isFinishing)
        // Dan's post is found by its "Brand: " line and must also show his username and the about
        // text.
        assertTrue(Center.texts(Center.row(list, "Brand: Rolex")).containsAll(listOf(me.profile["username"], "A gift from my father"))) // dan's post on the feed
        // top reads a view's y on screen: getLocationOnScreen fills x and y into the two-slot
        // array and index 1 is taken.
        val mine = Center.row(list, "Brand: Rolex"); fun top(id: Int) = IntArray(2).apply(mine.findViewById<android.view.View>(id)::getLocationOnScreen)[1]
        // For example, an avatar at y 100 and 40 high needs the picture at y 140 or lower.
        assertTrue(top(R.id.ivPicture) >= top(R.id.avatar) + mine.findViewById<android.view.View>(R.id.avatar).height) // the picture below the avatar, not on it
        // The index is looked up afresh on each call, as the feed's data can change after a post
        // or a reload.
        fun row() = Boards.row(list, (list.adapter as BaseQuickAdapter<*, *>).data.indexOfFirst { (it as TypePhotoFeedEntity).attachId == photo })
        StandIn.tap(row().findViewById(R.id.ivUpVote))
        // likers is read as a Set on bob's photo; orEmpty covers the time before it is there.
        StandIn.until { me.id in (bob.photos.single()["likers"] as? Set<*>).orEmpty() }
        assertTrue(me.id in (bob.photos.single()["likers"] as Set<*>))

        // Tapping the row opens the photo's detail page.
        StandIn.tap(row())
        val detail = StandIn.next(ShowOffYourPicsDetailActivity::class.java)
        detail.findViewById<EditText>(R.id.et_comment).setText("Great shot")
        StandIn.tap(detail.findViewById(R.id.tv_post))
        StandIn.until { "Great shot" in Center.texts(detail.findViewById(R.id.recycler_comments)) }
        // A second detail page for the same photo must load the stored comment.
        StandIn.tap(row())
        val again = StandIn.next(ShowOffYourPicsDetailActivity::class.java)
        StandIn.until { "Great shot" in Center.texts(again.findViewById(R.id.recycler_comments)) }
        assertTrue("Great shot" in Center.texts(again.findViewById(R.id.recycler_comments)))

        // The pet feed's upload opens Manage photos on its pet album, whose add button uploads a picked photo to the feed.
        fun petFeed() = Center.open(70, PetFeedActivity::class.java).also { StandIn.tap(it.findViewById(R.id.tv_add)) }
        // Takes the next ManagePhotoActivity, expects exactly one PetPhotoFragment in it and
        // returns that fragment's photo grid; it must follow petFeed(), whose tap starts the page.
        fun petGrid() = StandIn.next(ManagePhotoActivity::class.java).supportFragmentManager.fragments.filterIsInstance<PetPhotoFragment>().single().requireView().findViewById<RecyclerView>(UserR.id.rv_photos)
        val pets = petFeed(); val grid = petGrid()
        // bt_upload is looked up inside the grid and checked null-safe until it shows.
        StandIn.until { grid.findViewById<android.view.View>(UserR.id.bt_upload)?.isShown == true }
        UserBackend.uploadOne(grid.findViewById(UserR.id.bt_upload))
        // The uploaded pet photo is stored on dan with photoType 12; its attachId is what the pet
        // feed's rows are matched on.
        val pet = Boards.stored { me.photos.firstOrNull { it["photoType"] == 12 }?.get("attachId") }
        val petRows = pets.findViewById<RecyclerView>(R.id.dataList).adapter as BaseQuickAdapter<*, *>
        // pets is the pet feed opened before Manage photos, so its list has to take in the new
        // photo.
        StandIn.until { petRows.data.any { (it as TypePhotoFeedEntity).attachId == pet } }
        assertTrue(petRows.data.any { (it as TypePhotoFeedEntity).attachId == pet })
        assertEquals("", (petRows.data.single { (it as TypePhotoFeedEntity).attachId == pet } as TypePhotoFeedEntity).userData.avatar) // no public photo: his picture on the row stays the default
        Members.signIn(me); petFeed() // signed in again, the pet album holds it
        val photos = petGrid(); val album = photos.adapter as ManagePhotoAdapter
        StandIn.until { album.dataList.isNotEmpty() }
        // The pet album lists exactly the one uploaded photo.
        assertEquals(listOf(pet), album.dataList.map { it.attachId })
        // His public album's tab holds neither the shown-off photo nor the pet: its add tile alone, which opens the picker.
        val manage = photos.context as ManagePhotoActivity
        // Tab 0 of the ivTop indicator is his public album.
        StandIn.tap(manage.findViewById<FixedIndicatorView>(UserR.id.ivTop).getItemView(0))
        // The public fragment is read only once it is resumed, after the tab switch.
        StandIn.until { manage.supportFragmentManager.fragments.any { it is PublicPhotoFragment && it.isResumed } }
        val publicTab = manage.supportFragmentManager.fragments.filterIsInstance<PublicPhotoFragment>().single().requireView().findViewById<RecyclerView>(UserR.id.rv_photos)
        assertEquals(emptyList<String>(), (publicTab.adapter as ManagePhotoAdapter).dataList.map { it.attachId })
        // Permission is granted before the tile is tapped; started then looks for the
        // AddPhotoActivity the tile started.
        UserBackend.grant(); StandIn.tap(UserBackend.addTile(publicTab)); StandIn.started(AddPhotoActivity::class.java)
    }

    @Test
    fun aCommentOnAShownOffPhotoIsDeletedByItsYes() {
        // The same feed as the first test, with bob's photo planted, but nothing posted by dan.
        Center.signIn("dan"); val bob = Members.add("bob"); val photo = Center.photo(bob, 5)
        val list = Center.open(8, ShowOffYourPicsActivity::class.java).findViewById<RecyclerView>(R.id.dataList)
        StandIn.until { (list.adapter as BaseQuickAdapter<*, *>).data.isNotEmpty() }
        StandIn.tap(Boards.row(list, (list.adapter as BaseQuickAdapter<*, *>).data.indexOfFirst { (it as TypePhotoFeedEntity).attachId == photo }))
        val detail = StandIn.next(ShowOffYourPicsDetailActivity::class.java)
        val comments = detail.findViewById<RecyclerView>(R.id.recycler_comments)
        detail.findViewById<EditText>(R.id.et_comment).setText("Great shot")
        StandIn.tap(detail.findViewById(R.id.tv_post))
        StandIn.until { "Great shot" in Center.texts(comments) }
        // His own comment's menu offers delete; its prompt's YES deletes it.
        StandIn.tap(Center.row(comments, "Great shot").findViewById(R.id.more))
        // Row 0 of the comment's menu is delete.
        StandIn.tap(Boards.row(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.recycler), 0))
        // Finds the YES button by its text, ignoring case, among the dialog's shown views only.
        StandIn.tap(Center.views(ShadowDialog.getLatestDialog().window!!.decorView).first { it.isShown && (it as? TextView)?.text?.toString().equals("yes", true) })
        StandIn.until { "Great shot" !in Center.texts(comments) }
        assertFalse("Great shot" in Center.texts(comments))
    }

    @Test
    fun aGalleryVoteIsStoredAndShownAgain() {
        // Two photos of fay's, of types 1 and 2; shut is checked at the end to be missing from the
        // gallery.
        val me = Center.signIn("eve"); val fay = Members.add("fay"); val photo = Center.photo(fay, 1); val shut = Center.photo(fay, 2)
        // Opens entry 28 anew on each call, finds rv_list anywhere in its window, waits for data
        // and scrolls to fay's photo: its adapter position is its data index plus the header
        // count, e.g. index 0 with one header is position 1.
        fun gallery(): RecyclerView {
            val list = Center.views(Center.open(28, DatingGalleryActivity::class.java).window.decorView).first { it.id == com.ralrofen.common.R.id.rv_list } as RecyclerView
            StandIn.until { (list.adapter as BaseQuickAdapter<*, *>).data.isNotEmpty() }
            val adapter = list.adapter as BaseQuickAdapter<*, *>
            return list.also { Boards.row(it, adapter.data.indexOfFirst { (it as PictureEntity).photoId == photo } + adapter.headerLayoutCount) }
        }
        // Row of fay's photo in list, by the same index plus header count.
        fun row(list: RecyclerView) = (list.adapter as BaseQuickAdapter<*, *>).let { a -> Boards.row(list, a.data.indexOfFirst { (it as PictureEntity).photoId == photo } + a.headerLayoutCount) }

        StandIn.tap(row(gallery()).findViewById(R.id.ib_like_picture))
        // galleryVotes holds pairs of photo id and voter id.
        StandIn.until { (photo to me.id) in server.center.galleryVotes }
        assertTrue((photo to me.id) in server.center.galleryVotes)
        val shown = row(gallery())
        // A reopened gallery shows one like with the like button selected.
        assertEquals("1" to true, shown.findViewById<TextView>(R.id.tv_like_count).text.toString() to shown.findViewById<android.view.View>(R.id.ib_like_picture).isSelected)
        StandIn.tap(shown.findViewById(R.id.ivHead)) // her photo opens full screen, its page as big as the pager
        val pager = ShadowDialog.getLatestDialog().findViewById<ViewPager2>(R.id.photo_viewpager)
        assertTrue(Color.luminance(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_count).currentTextColor) > 0.5f) // its count light on the black page
        // The pager's pages are read only once a PhotoView in it shows.
        StandIn.until { Center.views(pager).any { it is PhotoView && it.isShown } }
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child; that one's first
        // child is the open page.
        val page = (pager.getChildAt(0) as RecyclerView).getChildAt(0)
        // Both the page and its PhotoView must match the pager's width and height.
        assertEquals(List(2) { pager.width to pager.height }, listOf(page, page.findViewById<PhotoView>(R.id.pv)).map { it.width to it.height })
        assertFalse((gallery().adapter as BaseQuickAdapter<*, *>).data.any { (it as PictureEntity).photoId == shut }) // fay's private photo, her album closed to eve
    }

    @Test
    fun aHelpRequestIsLikedAndCommented() {
        val me = Center.signIn("gus"); val hal = Members.add("hal")
        // Hal's help is planted keyed by his id, which doubles as the help's id.
        synchronized(server.lock) { server.center.helps[hal.id] = linkedMapOf("id" to hal.id, "userId" to hal.id, "help" to "Need a ride to the fair", "type" to 1) }
        val list = Center.open(3, HelpCenterActivity::class.java).findViewById<RecyclerView>(R.id.recycler)
        StandIn.tap(Center.row(list, "Need a ride to the fair").findViewById(R.id.iv_like))
        // helpLikes holds pairs of help id and liker id; here the help id is hal.id.
        StandIn.until { (hal.id to me.id) in server.center.helpLikes }
        assertTrue((hal.id to me.id) in server.center.helpLikes)

        StandIn.tap(Center.row(list, "Need a ride to the fair").findViewById(R.id.tv_content))
        val detail = StandIn.next(DetailHelpCenterActivity::class.java)
        detail.findViewById<EditText>(R.id.et_comment).setText("I can drive you")
        StandIn.tap(detail.findViewById(R.id.tv_post))
        StandIn.until { server.center.helpComments.any { it["userId"] == me.id } }
        // The comment's profId is the help's id, hal.id, so the comment is tied to his request.
        assertEquals(listOf(hal.id to "I can drive you"), server.center.helpComments.filter { it["userId"] == me.id }.map { it["profId"] to it["content"] })
        // Tapping the same row again opens a new detail page, which must load the stored comment.
        StandIn.tap(Center.row(list, "Need a ride to the fair").findViewById(R.id.tv_content))
        val again = StandIn.next(DetailHelpCenterActivity::class.java)
        StandIn.until { "I can drive you" in Center.texts(again.findViewById(R.id.commentList)) }
        assertTrue("I can drive you" in Center.texts(again.findViewById(R.id.commentList)))
    }

    @Test
    fun aRefreshDropsAHelpRequestDeletedOnTheServer() {
        Center.signIn("kit"); val lou = Members.add("lou")
        synchronized(server.lock) { server.center.helps[lou.id] = linkedMapOf("id" to lou.id, "userId" to lou.id, "help" to "Need a hand in the garden", "type" to 1) }
        val screen = Center.open(3, HelpCenterActivity::class.java)
        val rows = screen.findViewById<RecyclerView>(R.id.recycler).adapter as BaseQuickAdapter<*, *>
        // The list must hold lou's request before it is removed from the server.
        StandIn.until { rows.data.isNotEmpty() }
        synchronized(server.lock) { server.center.helps.remove(lou.id) } // lou took hers down
        // autoRefresh triggers the list's refresh, which has to read the server again to drop the
        // row.
        screen.findViewById<SmartRefreshLayout>(R.id.smartRefresh).autoRefresh()
        StandIn.settle()
        StandIn.until { rows.data.isEmpty() }
        assertEquals(emptyList<Any>(), rows.data)
    }

    @Test
    fun anOwnHelpCommentIsDeletedOnYes() {
        val me = Center.signIn("ivy"); val jon = Members.add("jon")
        synchronized(server.lock) { server.center.helps[jon.id] = linkedMapOf("id" to jon.id, "userId" to jon.id, "help" to "Need a hand moving", "type" to 1) }
        val list = Center.open(3, HelpCenterActivity::class.java).findViewById<RecyclerView>(R.id.recycler)
        StandIn.tap(Center.row(list, "Need a hand moving").findViewById(R.id.tv_content))
        val detail = StandIn.next(DetailHelpCenterActivity::class.java)
        // The page's first load of comments is in before she writes hers (a later answer would replace the rows).
        StandIn.settle()
        detail.findViewById<EditText>(R.id.et_comment).setText("I can help on Sunday")
        StandIn.tap(detail.findViewById(R.id.tv_post))
        // The comment is stored before its row is searched for in the detail's list.
        StandIn.until { server.center.helpComments.any { it["userId"] == me.id } }
        StandIn.tap(Center.row(detail.findViewById(R.id.commentList), "I can help on Sunday").findViewById(R.id.ivMore))
        // The latest dialog is cast to MoreDialog, the comment menu.
        val rows = (ShadowDialog.getLatestDialog() as MoreDialog).findViewById<RecyclerView>(com.ralrofen.common.R.id.recycler)!!
        // The menu's list is measured and laid out by hand at 1080 by 1920, as a RecyclerView that
        // never ran a layout has no view holder for position 0 to return.
        rows.measure(0, 0); rows.layout(0, 0, 1080, 1920)
        StandIn.tap(rows.findViewHolderForAdapterPosition(0)!!.itemView)
        // In this prompt YES is the left button, as the next line checks against label_YES.
        val yes = ShadowDialog.getLatestDialog().findViewById<TextView>(com.ralrofen.common.R.id.btn_left)
        assertEquals(detail.getString(com.ralrofen.common.R.string.label_YES), yes.text.toString())
        StandIn.tap(yes)
        // Deletion is checked on the server: no comment by ivy is left.
        StandIn.until { server.center.helpComments.none { it["userId"] == me.id } }
        assertTrue(server.center.helpComments.none { it["userId"] == me.id })
    }

    @Test
    fun aFirstDateIdeaIsAddedLikedAndSentToAChat() {
        // Jon adds his idea first; ida signs in later to like it and chat.
        val jon = Center.signIn("jon")
        val board = Center.open(25, FirstDateIdeaActivity::class.java)
        Center.row(board.findViewById(R.id.recycler), "under the big oak") // the data file's idea in the first category
        StandIn.tap(board.findViewById(R.id.tv_add))
        val edit = StandIn.next(EditMyFirstDateIdeaActivity::class.java)
        edit.findViewById<EditText>(UserR.id.etContent).setText("A picnic by the lake at sunset, then fish tacos from the stand by the dock. Bring a jacket, the water gets cold.")
        StandIn.tap(edit.findViewById(UserR.id.epCategory))
        val pick = ShadowDialog.getLatestDialog()
        StandIn.tap(Boards.row(pick.findViewById(UserR.id.recycler), 1).findViewById(UserR.id.rlRoot)) // Outdoors: Picnic in the park
        // tvDone closes the picker with the chosen category.
        StandIn.tap(pick.findViewById(com.ralrofen.common.R.id.tvDone))
        // The save button is found by its label text in the whole window, and must be enabled once
        // content and category are set.
        val save = Boards.labelled(edit.window.decorView, edit.getString(com.ralrofen.common.R.string.label_save_up))!!
        assertTrue(save.isEnabled)
        StandIn.tap(save)
        val idea = Boards.stored { server.center.dateIdeas.firstOrNull { it["userId"] == jon.id } }!!
        // The picked category's name is stored with the idea.
        assertEquals("Picnic in the park", idea["category"])

        val me = Center.signIn("ida")
        // The socket is kept in socket so close() stops it after the test; it must be connected
        // before the board opens.
        socket = WsManager.init("").also { it.startConnect() }
        StandIn.until { socket!!.isWsConnected }
        val board2 = Center.open(25, FirstDateIdeaActivity::class.java)
        val outdoors = Center.row(board2.findViewById(R.id.rv_category), "Outdoors").findViewById<TextView>(R.id.title).text.toString()
        // For example, with two ideas under categories 11 and 12 together, the title reads
        // Outdoors (2).
        assertEquals("Outdoors (${server.center.dateIdeas.count { it["categoryId"] in listOf(11, 12) }})", outdoors) // its children's ideas
        val row = Center.row(board2.findViewById(R.id.recycler), "picnic by the lake")
        StandIn.tap(row.findViewById(R.id.iv_like))
        // dateLikes holds pairs of the idea's perfectDateId and liker id.
        StandIn.until { (idea["perfectDateId"] to me.id) in server.center.dateLikes }
        assertTrue((idea["perfectDateId"] to me.id) in server.center.dateLikes)

        val oak = Center.row(board2.findViewById(R.id.recycler), "under the big oak") // the data file's member 501's idea
        // The card's own input sends a message from ida to the idea's owner, 501.
        oak.findViewById<EditText>(R.id.input_message).setText("Shall we?")
        StandIn.tap(oak.findViewById(R.id.send_message))
        // roomId derives the room of ida and 501, where the message is stored.
        val room = server.roomId(me.id, "501")
        StandIn.until { server.messages[room]?.isNotEmpty() == true }
        // Exactly one message, the one typed, is in that room.
        assertEquals("Shall we?", server.messages[room]?.single()?.get("content"))

        StandIn.tap(oak.findViewById(R.id.iv_comment)) // the card's chat icon: the chat with 501, the idea drawn with its text
        val chat = StandIn.next(ChatActivity::class.java)
        // The chat opened from the card is with 501.
        assertEquals("501", chat.getChatUserId())
        val messages = chat.findViewById<RecyclerView>(com.ralrofen.message.R.id.rv_list)
        // The chat's list must show the message sent from the card.
        StandIn.until { "Shall we?" in Center.texts(messages) }
        assertTrue("Shall we?" in Center.texts(messages))
    }
}

package com.ralrofen.setting

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.setting
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.common.widget.LockPatternView
import com.ralrofen.payment.PaymentBackend
import com.ralrofen.payment.activity.PaymentActivity
import com.ralrofen.setting.SettingBackend.text
import com.ralrofen.setting.activity.AddDatingTipActivity
import com.ralrofen.setting.activity.AdviceActivity
import com.ralrofen.setting.activity.CancelSubscriptionActivity
import com.ralrofen.setting.activity.FeedbackActivity
import com.ralrofen.setting.activity.PatternLockActivity
import com.ralrofen.setting.activity.PaymentHistoryActivity
import com.ralrofen.setting.activity.SetPatternLockActivity
import com.ralrofen.setting.activity.web.BirdRankListActivity
import com.ralrofen.setting.activity.web.BirdWebActivity
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.StandIn

/** Pattern lock, support, payments, FAQ, dating advice and the bird game's rank page. */
@RunWith(RobolectricTestRunner::class)
class SupportScreensTest {
    /**
     * Starts the shared backend once for this class.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    private val server get() = SettingBackend.server

    /** Draws the dots [cells] (row, column) on [view] with one finger. */
    private fun draw(view: LockPatternView, cells: List<Pair<Int, Int>>) {
        // Maps each cell to its centre in a 3 by 3 grid over the view: with width 300, column 1
        // gives x = 100 * 1.5 = 150, and with height 300, row 0 gives y = 100 * 0.5 = 50.
        val points = cells.map { (r, c) -> view.width / 3f * (c + 0.5f) to view.height / 3f * (r + 0.5f) }
        // One DOWN at the first cell, a MOVE for each later cell and an UP at the last; four cells
        // give five events.
        val events = listOf(MotionEvent.ACTION_DOWN to points.first()) + points.drop(1).map { MotionEvent.ACTION_MOVE to it } +
            (MotionEvent.ACTION_UP to points.last())
        // Each event goes straight to onTouchEvent with zero times and no meta state, bypassing
        // the window's input dispatch.
        events.forEach { (action, p) -> view.onTouchEvent(MotionEvent.obtain(0, 0, action, p.first, p.second, 0)) }
    }

    @Test
    fun aPatternSetTwiceUnlocksTheLockScreen() {
        SettingBackend.signIn()
        // Four cells: down the left column, then one step right along the bottom row.
        val l = listOf(0 to 0, 1 to 0, 2 to 0, 2 to 1)
        val hub = SettingBackend.hub()
        StandIn.tap(hub.findViewById(R.id.privacy))
        // The pattern lock row shows only once the privacy page is up.
        StandIn.until { hub.findViewById<View>(R.id.rcPatternLock)?.isShown == true }
        StandIn.tap(hub.findViewById(R.id.rcPatternLock))
        val set = StandIn.next(SetPatternLockActivity::class.java)
        val view = set.findViewById<LockPatternView>(com.ralrofen.common.R.id.mLockPatternView)
        draw(view, l)
        // The set screen takes the same pattern twice; the second draw repeats the first.
        draw(view, l)
        // SharedPreferenceUtil writes on its own thread, so the saved pattern may show a moment after the finish.
        StandIn.until { set.isFinishing && LockPatternUtils(set).savedPatternExists() }
        assertTrue(LockPatternUtils(set).savedPatternExists())
        // A fresh lock screen is checked against the saved pattern.
        val lock = Robolectric.buildActivity(PatternLockActivity::class.java).setup().get()
        // A different four-cell pattern, along the top row and then one down, must leave the lock
        // open.
        draw(lock.findViewById(com.ralrofen.common.R.id.mLockPatternView), listOf(0 to 0, 0 to 1, 0 to 2, 1 to 2))
        assertTrue(!lock.isFinishing)
        draw(lock.findViewById(com.ralrofen.common.R.id.mLockPatternView), l)
        // The saved pattern unlocks it.
        assertTrue(lock.isFinishing)
    }

    @Test
    fun feedbackFromTheHubReachesSupport() {
        val me = SettingBackend.signIn()
        // Opened from the hub's feedback row.
        val screen = SettingBackend.open(SettingBackend.hub(), R.id.feedback, FeedbackActivity::class.java)
        screen.findViewById<EditText>(R.id.details).setText("The map does not load")
        StandIn.tap(screen.findViewById(R.id.send))
        // Matched by sender id; the stored email must be the member's own, since none is typed.
        StandIn.until { server.setting.feedback.any { it["from"] == me.id } }
        val sent = server.setting.feedback.last { it["from"] == me.id }
        assertEquals("The map does not load", sent["content"])
        assertEquals(me.email, sent["email"])
    }

    @Test
    fun cancellingTheSubscriptionStopsRenewal() {
        val me = SettingBackend.signIn()
        PaymentBackend.buy("premium_promo_6m") // a promotion's 6 months, verified by the upgrade page the Me tab opens
        StandIn.tap(StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile).requireView().findViewById(com.ralrofen.user.R.id.tvBannerUpgrade))
        // The test waits for the payment screen to finish before going on.
        StandIn.next(PaymentActivity::class.java).let { StandIn.until { it.isFinishing } }
        // Signing in again reloads the profile.
        SettingBackend.signIn(me)
        val history = SettingBackend.open(SettingBackend.hub(), R.id.payments, PaymentHistoryActivity::class.java)
        val tips = history.findViewById<TextView>(R.id.renew_on_tips)
        // Waits until the renewal tip is shown and its text has become a Spanned, which holds the
        // link clicked below.
        StandIn.until { tips.isShown && tips.text is Spanned }
        // The tip and a row showing 29.99USD, checked after the promotion bought above, must both
        // be shown.
        assertTrue(tips.isShown && history.window.decorView.text("29.99USD").isShown)
        assertFalse(history.findViewById<View>(R.id.tvOpenAutoRenew).isShown)
        assertFalse(history.findViewById<View>(R.id.btnUpgrade).isShown) // a paying member is offered no upgrade
        (tips.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).last().onClick(tips) }
        // Clicking the last ClickableSpan in the tip, on the line above, opens the cancel screen
        // taken here.
        val cancel = StandIn.next(CancelSubscriptionActivity::class.java)
        // The account's password confirms the cancel.
        cancel.findViewById<EditText>(R.id.et_password).setText("secret1")
        StandIn.tap(cancel.findViewById(R.id.btnCancel))
        // Renewal is off once the profile's autoRenew reads 0.
        StandIn.until { me.profile["autoRenew"] == 0 }
        assertEquals(0, me.profile["autoRenew"])

        // Then 3 months, verified by the upgrade page as the app opens it: the history shows that newest payment.
        PaymentBackend.buy("premium_3m")
        // Opens the upgrade page the way the app's router does, with a from label, instead of
        // through the Me tab.
        goUpgrade(from = "Settings_Upgrade")
        StandIn.next(PaymentActivity::class.java).let { StandIn.until { it.isFinishing } }
        val again = SettingBackend.open(SettingBackend.hub(), R.id.payments, PaymentHistoryActivity::class.java)
        // text() throws while no view shows the newest price, so runCatching turns the lookup into
        // a poll.
        StandIn.until { runCatching { again.window.decorView.text("44.99USD") }.isSuccess }
        assertTrue(again.window.decorView.text("44.99USD").isShown)
    }

    @Test
    fun theFaqShowsTheServersQuestions() {
        SettingBackend.signIn()
        val hub = SettingBackend.hub()
        StandIn.tap(hub.findViewById(R.id.faq))
        StandIn.until { runCatching { hub.window.decorView.text("How do I hide my profile?") }.isSuccess }
        assertTrue(hub.window.decorView.text("How do I hide my profile?").isShown)
    }

    @Test
    fun datingAdviceListsTheServersTips() {
        SettingBackend.signIn()
        val hub = SettingBackend.hub()
        // What goes wrong in the page's answers' handlers (which the app's RxJava handler would drop) is kept.
        val errors = mutableListOf<Throwable>().also { e -> RxJavaPlugins.setErrorHandler { e += it } }
        val screen = SettingBackend.open(hub, R.id.dating_tip, AdviceActivity::class.java)
        StandIn.until { runCatching { screen.window.decorView.text("Meet somewhere public") }.isSuccess }
        // Lets pending work finish, so late errors are in the list before it is checked.
        StandIn.settle()
        assertTrue(screen.window.decorView.text("Meet somewhere public").isShown)
        // None of the page's handlers may have thrown.
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun aTipIsAddedUnderAChosenCategory() {
        val me = SettingBackend.signIn()
        val screen = SettingBackend.open(SettingBackend.hub(), R.id.dating_tip, AdviceActivity::class.java)
        StandIn.tap(screen.findViewById(R.id.tv_add))
        val add = StandIn.next(AddDatingTipActivity::class.java)
        StandIn.until { !add.findViewById<View>(R.id.dataLoading).isShown } // the categories are in
        // ll_content opens the category popup.
        StandIn.tap(add.findViewById(R.id.ll_content))
        // The categories' rows: a tap on one under "Dating" picks it.
        fun row() = SettingBackend.run { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.texts() }.first { it.text.startsWith("Online dating") }
            .let { label -> generateSequence<View>(label) { it.parent as? View }.first { it.parent is RecyclerView } }
        // Polls until the popup lists that row.
        StandIn.until { runCatching { row() }.isSuccess }
        StandIn.tap(row())
        add.findViewById<EditText>(R.id.et_title).setText("Answer within a day")
        add.findViewById<EditText>(R.id.et_content).setText("Quick replies keep a chat going.")
        // The agreement box is ticked before the send.
        StandIn.tap(add.findViewById(R.id.cbAgreement))
        StandIn.tap(add.findViewById(R.id.send))
        StandIn.until { server.setting.advice.any { it["from"] == me.id } }
        // single() also fails if this member stored more than one tip.
        assertEquals("Online dating", server.setting.advice.single { it["from"] == me.id }["category"])
    }

    @Test
    fun theRankPageGetsAFreshKey() {
        SettingBackend.signIn()
        // The game screen is built directly with a page address and title as extras.
        val intent = Intent(RuntimeEnvironment.getApplication(), BirdWebActivity::class.java)
            .putExtra("web_url", "https://www.app-site.example/game/clumsy-bird").putExtra("web_title", "Bird")
        val game = Robolectric.buildActivity(BirdWebActivity::class.java, intent).setup().get()
        StandIn.tap(game.findViewById(R.id.rank_list))
        // StandIn.started gives the intent for the rank page; its extras are read below.
        val rank = StandIn.started(BirdRankListActivity::class.java)
        // orEmpty() makes a missing key fail as empty instead of throwing.
        assertTrue(rank.getStringExtra("identify_key").orEmpty().isNotEmpty())
    }
}

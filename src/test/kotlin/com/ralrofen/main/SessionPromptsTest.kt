/*
 * Robolectric tests of the prompts that MainActivity raises when a session starts. Each test
 * writes one entry into the server config under the server lock, opens the main screen for a new
 * member through main(), and then waits for the dialog or page that the entry causes. afterStart
 * advances the main looper by five seconds for the checks that run late, and opened drains the
 * application's list of started activities until one matches. After each test, serverSettingsOff
 * removes all four config keys and the saved update flag, so later tests start without them.
 */
package com.ralrofen.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import backend.Account
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.R
import com.ralrofen.common.activity.festival.FestivalActivity
import com.ralrofen.common.dialog.PPSAUpdateBottomDialog
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.discover.Members
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.payment.R as PaymentR
import com.ralrofen.payment.activity.HalfPricePaymentActivity
import com.ralrofen.payment.activity.PaymentActivity
import com.ralrofen.setting.activity.SettingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn
import java.time.Duration

/**
 * At the session's start the main screen asks a member who agreed to an older PPSA to agree
 * to the latest one (its text links the service agreement and privacy policy), checks the app's version, and opens the running festival, half-price offer or
 * renewal prompt; during the half-price offer the upgrade page tells the price it renews at.
 */
@RunWith(RobolectricTestRunner::class)
class SessionPromptsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    /**
     * This is a getter, so each use reads StandIn.server.config again.
     */
    private val config get() = StandIn.server.config

    @After
    fun serverSettingsOff() {
        // The keys are removed while holding the same lock that the tests hold when they write
        // them.
        synchronized(StandIn.server.lock) { listOf("ppsa", "appVersion", "christmasEvent", "paymentPlan").forEach { config.remove(it) } }
        SharedPreferenceUtil.remove("key_need_update_app")
    }

    /** The main screen opened for [member], as signing in opens it. */
    private fun main(member: Account): MainActivity {
        // The backend is launched and the member signed in before the route is followed, so the
        // main screen opens with a session.
        StandIn.launch()
        Members.signIn(member)
        ARouter.getInstance().build("/main/mainTab").navigation()
        return StandIn.next(MainActivity::class.java)
    }

    /** The next page the app started of [type], passing over the others it opened before. */
    private fun opened(type: Class<out Activity>) = opened { it.component?.className == type.name }

    /**
     * Every started intent read before the match is consumed and lost; this is how earlier pages
     * are passed over.
     */
    private fun opened(match: (Intent) -> Boolean): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var found: Intent? = null
        // Each poll drains whatever has been started since the last one, and `also` keeps the
        // matching intent.
        StandIn.until { generateSequence { app.nextStartedActivity }.firstOrNull(match)?.also { found = it } != null }
        // checkNotNull turns the captured value into a non-null return, with this message if
        // nothing matched.
        return checkNotNull(found) { "no such page started" }
    }

    /** The checks the main screen runs five seconds after it opens. */
    private fun afterStart() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    @Test
    fun newerPpsaIsAskedForAndAgreed() {
        // The member has agreed to PPSA id 1, and the server offers id 2, which is newer, so the
        // update dialog is shown.
        val member = Members.add("lou").also { it.profile["agreedPpsaId"] = "1" }
        synchronized(StandIn.server.lock) {
            config["ppsa"] = mapOf("id" to 2, "content" to "", "created" to "", "reason" to "", "start_time" to "",
                "topic" to "Terms", "updated" to "", "version_no" to "2")
        }
        val main = main(member)
        // This is a lambda, so each call looks the dialog fragment up again, since it is added
        // some time after the screen opens.
        val dialog = { main.supportFragmentManager.fragments.filterIsInstance<PPSAUpdateBottomDialog>().firstOrNull() }
        StandIn.until { dialog()?.view != null }
        val tip = dialog()!!.requireView().findViewById<TextView>(R.id.agreementTipTv)
        // Each ClickableSpan is keyed by the text it covers, so the keys are the link labels as
        // they appear in the tip.
        val links = (tip.text as Spanned).let { t -> t.getSpans(0, t.length, ClickableSpan::class.java).associateBy { t.substring(t.getSpanStart(it), t.getSpanEnd(it)) } }
        assertEquals(setOf(main.getString(R.string.label_service_agreement), main.getString(R.string.label_privacy_policy)), links.keys)
        // Clicking the privacy-policy link should start a VIEW intent whose data ends with the
        // policy URL.
        links.getValue(main.getString(R.string.label_privacy_policy)).onClick(tip)
        assertTrue(opened { it.action == Intent.ACTION_VIEW }.dataString!!.endsWith(main.getString(R.string.privacyPolicy_url)))
        // btn_right is the agree button; agreeing stores the new id on the server profile, which
        // the test then waits for.
        StandIn.tap(dialog()!!.requireView().findViewById<Button>(R.id.btn_right))
        StandIn.until { member.profile["agreedPpsaId"] == "2" }
        assertEquals("2", member.profile["agreedPpsaId"])
    }

    @Test
    fun aNewerVersionSendsTheUpdateToTheStore() {
        // show_upgrade 1 with force_upgrade 0 asks for an update without forcing it.
        synchronized(StandIn.server.lock) { config["appVersion"] = mapOf("force_upgrade" to 0, "show_upgrade" to 1) }
        val main = main(Members.add("max"))
        afterStart()
        // The flag is saved on a background thread once the stand-in answers.
        StandIn.until { SharedPreferenceUtil.get("key_need_update_app", 0) == 1 }
        StandIn.tap(main.findViewById(com.ralrofen.user.R.id.settingLayer))
        // Robolectric records started activities without running them, so the settings page is
        // built from the captured intent.
        val settings = Robolectric.buildActivity(SettingActivity::class.java, opened(SettingActivity::class.java)).setup().get()
        StandIn.tap(settings.findViewById(R.id.setting_about))
        StandIn.until { settings.findViewById<View>(com.ralrofen.setting.R.id.version_update) != null }
        StandIn.tap(settings.findViewById(com.ralrofen.setting.R.id.version_update))
        val store = opened { it.action == Intent.ACTION_VIEW }
        // The update opens the store's details page for this package, in the Play Store app.
        assertEquals("market://details?id=${main.packageName}", store.dataString)
        assertEquals("com.android.vending", store.`package`)
    }

    @Test
    fun aRunningFestivalOpensItsPage() {
        // A running event with event_id "1" should open FestivalActivity carrying that id.
        synchronized(StandIn.server.lock) { config["christmasEvent"] = mapOf("event_id" to "1", "status" to true) }
        main(Members.add("noa"))
        afterStart()
        assertEquals("1", opened(FestivalActivity::class.java).getStringExtra("event_id"))
    }

    @Test
    fun aHalfPricePromotionOpensItsOffer() {
        synchronized(StandIn.server.lock) { config["paymentPlan"] = mapOf("promo" to mapOf("is_promo" to 1, "remaining_time" to 3600, "show_guide" to 1)) }
        val main = main(Members.add("oli"))
        // No afterStart is needed here, since the half-price offer opens without the five-second
        // wait.
        val intent = opened(HalfPricePaymentActivity::class.java)
        assertEquals("App_Login in_Show", intent.getStringExtra("PAYMENT_OPEN_FROM"))
        // The offer's price, and the regular one struck out; the upgrade page tells the price it renews at.
        val offer = Robolectric.buildActivity(HalfPricePaymentActivity::class.java, intent).setup().get()
        val now = offer.findViewById<TextView>(PaymentR.id.tvCurrentPrice)
        StandIn.until { now.text.isNotEmpty() }
        // Both prices are filled in after the page loads, so the test waits for the current price
        // first.
        assertEquals(listOf("Now $ 9.99 USD", "Normally $ 19.99 USD"), listOf(now, offer.findViewById<TextView>(PaymentR.id.tvNormallyPrice)).map { it.text.toString() })
        // The upgrade banner on the Me tab opens PaymentActivity.
        StandIn.tap(StandIn.tab(main, R.id.navigation_profile).requireView().findViewById(com.ralrofen.user.R.id.tvBannerUpgrade))
        val upgrade = StandIn.next(PaymentActivity::class.java)
        // The test waits until three SKUs are listed before it reads the renewal tip.
        StandIn.until { upgrade.skuShowList.size == 3 }
        // During the offer, the tip names the regular price, "$ 19.99", as the renewal price.
        assertEquals(upgrade.getString(PaymentR.string.label_half_price_renew_tip, "$ 19.99"), upgrade.findViewById<TextView>(PaymentR.id.tvRenew).text.toString())
    }

    @Test
    fun aMembershipAboutToEndAsksForRenewal() {
        // An active membership with 3 days left and auto-renew off triggers the renewal prompt.
        val member = Members.add("pia").also { it.profile["member"] = 1; it.profile["remainingDay"] = 3; it.profile["autoRenew"] = 0 }
        val main = main(member)
        // Among the prompts shown (she has no photo: the Me tab asks for one too).
        fun restore() = ShadowDialog.getShownDialogs().firstNotNullOfOrNull { it.findViewById<View>(com.ralrofen.user.R.id.tvRestore) }
        StandIn.until { restore() != null }
        StandIn.tap(restore()!!)
        // Restore opens the Play Store subscription page.
        assertEquals(main.getString(R.string.label_play_store_subscription_url), opened { it.action == Intent.ACTION_VIEW }.dataString)
    }
}

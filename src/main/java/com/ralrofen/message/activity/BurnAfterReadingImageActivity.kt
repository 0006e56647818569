/*
 * Shows one remote image full screen and closes the screen three seconds after it has loaded.
 * initView reads the image address from the intent, and showImage hands it to Glide. Only when
 * Glide reports a ready resource does showTimeDown build the CountDownTimer. That timer then
 * drives the progress ring and the seconds label until onFinish closes the activity. onStart and
 * onStop restart and cancel that same timer, so leaving and returning starts the three seconds
 * again.
 */
package com.ralrofen.message.activity

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.ralrofen.common.util.prohibitScreenshot
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX

class BurnAfterReadingImageActivity:BaseActivity() {
    private val progress by bind<CircleProgressView>(R.id.progress)
    private val iv by bind<ImageView>(R.id.iv)
    private val tvTimeDown by bind<TextView>(R.id.tv_time_down)
    private val vBg by bind<View>(R.id.v_bg)

    private var downTimer:CountDownTimer?=null
    private var image:String?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called with this activity's window as soon as it is created, before any image can
        // appear.
        prohibitScreenshot(window)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_burn_after_reading_image
    }

    override fun initView() {
        UltimateBarX.with(this)
            .colorRes(com.ralrofen.common.R.color.black)
            .light(false)
            .applyStatusBar()
        // Without a "bolt_image" extra, setup stops here: nothing is loaded and the countdown
        // never starts.
        image = intent.getStringExtra("bolt_image")?:return
        showImage()
    }

    private fun showImage(){
        Glide.with(this)
            .load(image)
            .listener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide handle the failure itself; the countdown is not
                    // started, so the screen stays open.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // The countdown starts only once the image is ready, so the viewer gets the
                    // full three seconds with the picture visible; returning false still lets
                    // Glide put it into iv.
                    showTimeDown()
                    return false
                }
            })
            .into(iv)
    }

    private fun showTimeDown(){
        val totalTime=3000L
        progress.setMaxProgress(totalTime.toFloat())
        progress.visible()
        vBg.visible()
        downTimer=object :CountDownTimer(totalTime,10){
            override fun onTick(millisUntilFinished: Long) {
                // The ring is set to the remaining milliseconds, so it shrinks from the 3000
                // maximum toward zero.
                progress.setCurrentProgress(millisUntilFinished.toFloat())
                // Rounds up to whole seconds: 2500 ms left shows "3" and 999 ms shows "1".
                tvTimeDown.text=(millisUntilFinished/1000+1).toString()
            }

            override fun onFinish() {
                finish()
            }

        }
        downTimer?.start()
    }

    override fun onStart() {
        super.onStart()
        // On first launch downTimer is still null here; after a stop, start() runs the timer again
        // from the full 3000 ms.
        downTimer?.start()
    }

    override fun onStop() {
        super.onStop()
        downTimer?.cancel()
    }
}

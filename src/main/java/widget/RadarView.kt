/*
 * Draws a radar loading animation: a sweep turning in place, three rings that grow and fade one
 * second apart, and a point that fades in at random spots around the centre. startAnim starts all
 * of these and stopAnim halts them. isMoving links the two, because the point schedules its next
 * spot after each fade-in only while isMoving is true. The layout is inflated in init, so the
 * child views exist before either call.
 */
package widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.spark.R
import java.util.Random

/**
 * 雷达加载动画
 */
class RadarView : ConstraintLayout {

    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context!!, attrs, defStyle)

    private lateinit var vRadar: View
    private lateinit var vCircle0: View
    private lateinit var vCircle1: View
    private lateinit var vCircle2: View
    private lateinit var vPoint: View

    /**
     * Ring growth factor, set once in initLayout.
     */
    private var scaleMultiple = 0f

    var isMoving: Boolean = false
        private set

    private var random: Random? = null
    /**
     * Upper bound for the point's offset on each axis.
     */
    private var maxBlackPointRadius = 0.0

    /**
     * These are kept as fields so stopAnim can remove exactly these pending posts; each run gets a
     * fresh set from the animationSet getter.
     */
    private val startCircle1 = Runnable { vCircle1.startAnimation(animationSet) }
    private val startCircle2 = Runnable { vCircle2.startAnimation(animationSet) }


    fun stopAnim() {
        // isMoving is cleared before the point's animation is cleared, because ending that
        // animation can run its listener, which would otherwise pick a new spot.
        isMoving = false
        // Rings not yet started must not start after the stop.
        removeCallbacks(startCircle1)
        removeCallbacks(startCircle2)
        vRadar.clearAnimation()
        vCircle0.clearAnimation()
        vCircle1.clearAnimation()
        vCircle2.clearAnimation()
        vPoint.clearAnimation()
    }


    fun startAnim() {
        // Set before startPointAnim so the end callback of the first fade-in continues the loop.
        isMoving = true
        vRadar.startAnimation(rotateAnimation)
        vCircle0.startAnimation(animationSet)
        // Ring 1 starts 1 s after ring 0 and ring 2 starts 2 s after it, so with 3 s ring
        // animations the three stay a third of a cycle apart.
        postDelayed(startCircle1, 1000)
        postDelayed(startCircle2, 2000)
        startPointAnim()
    }

    private fun initLayout() {
        inflate(context, R.layout.layout_loading_anim, this)
        vRadar = findViewById(R.id.v_radar)
        vCircle0 = findViewById(R.id.v_circle_0)
        vCircle1 = findViewById(R.id.v_circle_1)
        vCircle2 = findViewById(R.id.v_circle_2)
        vPoint = findViewById(R.id.v_point)
        // This works out to (width + 100 dp in px) / 100 dp in px; for a 1080 px screen at density
        // 3, that is (1080 + 300) / 300 = 4.6.
        scaleMultiple = (ScreenUtil.getScreenWidth() + dpToPx(100)) / 2f * 2 / dpToPx(100)
        // Half the screen width less 20 dp; for a 1080 px screen at density 3, 540 − 60 = 480 px.
        maxBlackPointRadius = ScreenUtil.getScreenWidth() / 2.toDouble() - dpToPx(20)
    }

    init {
        initLayout()
    }

    /**
     * Each read builds a new rotation: one full counter-clockwise turn from 360 to 0 degrees every
     * 2 s about the view centre, repeating without end.
     */
    private val rotateAnimation: RotateAnimation
        get() {
            val animation = RotateAnimation(
                360.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
            )
            animation.duration = 2000
            animation.repeatCount = Animation.INFINITE
            animation.repeatMode = Animation.RESTART
            animation.interpolator = LinearInterpolator()
            return animation
        }

    /**
     * Each read builds a new set that scales from 1 to scaleMultiple and fades alpha from 0.5 to 0
     * over 3 s, both about the centre.
     */
    private val animationSet: AnimationSet
        private get() {
            val scaleAnimation = ScaleAnimation(
                1.0f, scaleMultiple.toFloat(),
                1.0f, scaleMultiple.toFloat(),
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
            )
            scaleAnimation.duration = 3000
            scaleAnimation.fillAfter = false
            scaleAnimation.repeatCount = Animation.INFINITE
            scaleAnimation.repeatMode = Animation.RESTART
            scaleAnimation.interpolator = LinearInterpolator()
            val alphaAnimation = AlphaAnimation(0.5f, 0f)
            alphaAnimation.duration = 3000
            alphaAnimation.fillAfter = true
            alphaAnimation.repeatCount = Animation.INFINITE
            alphaAnimation.interpolator = LinearInterpolator()
            alphaAnimation.repeatMode = Animation.RESTART
            val animationSet = AnimationSet(true)
            animationSet.addAnimation(scaleAnimation)
            animationSet.addAnimation(alphaAnimation)
            return animationSet
        }

    /**
     * Moves the point to a random offset on each axis, fades it in over 1 s, then repeats from the
     * end callback while isMoving is true.
     */
    private fun startPointAnim() {
        val defaultRadius = dpToPx(70)
        if (random == null) {
            random = Random()
        }
        // nextInt needs a positive bound, so half the screen width must exceed 20 dp.
        var xRadius = random!!.nextInt(maxBlackPointRadius.toInt())
        var yRadius = random!!.nextInt(maxBlackPointRadius.toInt())
        // keep the point outside the central area
        if (xRadius <= defaultRadius && yRadius <= defaultRadius) {
            if (random!!.nextInt(2) == 0) {
                xRadius += defaultRadius
            } else {
                yRadius += defaultRadius
            }
        }
        // An even or odd draw from 0 to 9 picks the sign, so each direction is equally likely.
        vPoint.translationX = (if (random!!.nextInt(10) % 2 == 0) -1 else 1) * xRadius.toFloat()
        vPoint.translationY = (if (random!!.nextInt(10) % 2 == 0) -1 else 1) * yRadius.toFloat()
        vPoint.alpha = 1f

        val alphaAnimation = AlphaAnimation(0f, 1f)
        alphaAnimation.duration = 1000
        alphaAnimation.fillAfter = true
        alphaAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            // Each end picks a fresh spot, so only isMoving stops this loop.
            override fun onAnimationEnd(animation: Animation) {
                if (isMoving) {
                    startPointAnim()
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        vPoint.startAnimation(alphaAnimation)
    }

    /**
     * Adding 0.5 before truncating rounds the result; 70 dp at density 2.75 gives 192.5 + 0.5,
     * which becomes 193.
     */
    private fun dpToPx(dp: Int): Int {
        val dm = context.resources.displayMetrics
        return (dp * dm.density + 0.5).toInt()
    }
}

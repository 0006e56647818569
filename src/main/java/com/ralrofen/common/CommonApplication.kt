/*
 * Sets up the whole app at startup and tracks whether the app is in the foreground. onCreate runs
 * the third-party setup first: routing tables, video player, logging, preferences, remote config,
 * crash reporting and attribution. After that come the cache manager, Fresco, the lifecycle
 * callback and, when a resource flag allows, Amplify. The nested lifecycle callback counts
 * activity starts, stops, resumes and pauses. From those counts it posts foreground and background
 * events and decides when to show the lock-pattern screen on return. The companion's static init
 * sets the refresh layout's default header and footer before any refresh layout is created.
 */
package com.ralrofen.common

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.android.arouter.facade.template.IRouteGroup
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.LogUtils
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.facebook.imagepipeline.core.MemoryChunkType
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ralrofen.common.data.config.ServerTypeConfig
import com.ralrofen.common.event.ForegroundEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.AbTestUtil
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.sp.SpProvider
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import io.reactivex.plugins.RxJavaPlugins
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager
import unnamed.DebugInit

/**
 * 整个应用程序的入口以及整个APP的全局信息
 */
open class CommonApplication : BaseApplication() {
    /**
     * lateinit, so reading it before onCreate has assigned it throws.
     */
    lateinit var statisticActivityLifecycleCallback: StatisticActivityLifecycleCallback

    override fun onCreate() {
        super.onCreate()
        initConfig()
        initCacheManager()
        // Native code is disabled, so Fresco is given Java-heap buffer memory chunks and the Java
        // transcoder instead of their native variants.
        Fresco.initialize(
            applicationContext, ImagePipelineConfig
                .newBuilder(applicationContext)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment()
                .setNativeCodeDisabled(true)
                .build()
        )
        statisticActivityLifecycleCallback = StatisticActivityLifecycleCallback()
        registerActivityLifecycleCallbacks(statisticActivityLifecycleCallback)

        // The Cognito plugin must be added before configure. Both steps are skipped when the
        // has_liveness_verify resource is false.
        if (boolean_(R.bool.has_liveness_verify)) {
            Amplify.addPlugin(AWSCognitoAuthPlugin()).also {
                Amplify.configure(applicationContext)
            }
        }
    }

    private fun initCacheManager() {
        CacheManager.getInstance().init(this)
    }

    /**
     * 第三方组件的初始化配置
     */
    private fun initConfig() {
        // ARouter's log and debug modes have to be switched on before ARouter.init to take effect,
        // and they are only enabled in debug builds.
        if (AppUtil.isDebug()) {
            ARouter.openLog() // Print log
            ARouter.openDebug() // Turn on debugging mode
        }
        // Makes the video player library use its ExoPlayer-based player.
        PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)
        ARouter.init(this)
        // ARouter finds its route tables by scanning the installed dex, which a plain class path
        // lacks; each group's table is loaded by name here and handed to ARouter's addRouteGroup.
        // A group whose part is not built has no table class.
        ROUTE_GROUPS.forEach {
            try {
                val table = Class.forName("com.alibaba.android.arouter.routes.ARouter\$\$Group\$\$$it")
                // Only ClassNotFoundException is caught. A table that fails to instantiate or is
                // not an IRouteGroup throws, and startup aborts.
                ARouter.getInstance().addRouteGroup(table.newInstance() as IRouteGroup)
            } catch (e: ClassNotFoundException) {
                Flog.e("ARouter", "no route table: $it")
            }
        }
        // The parts' provider indexes (IProvider by interface name) go in through the register hook
        // that ARouter's build plugin calls; it skips a table whose part is not built.
        val register = Class.forName("com.alibaba.android.arouter.core.LogisticsCenter")
            .getDeclaredMethod("register", String::class.java).apply { isAccessible = true }
        // register is a private static method, so it is made accessible and invoked with a null
        // receiver.
        PROVIDER_TABLES.forEach { register.invoke(null, "com.alibaba.android.arouter.routes.ARouter\$\$Providers\$\$$it") }
        // ARouter's init looked its interceptor service (group "arouter") up before any table was
        // here, so it is looked up again now, as init does.
        Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredMethod("afterInit")
            .apply { isAccessible = true }.invoke(null)
        // Library logging is enabled only in debug builds.
        LogUtils.getConfig().isLogSwitch = AppUtil.isDebug()
        DebugInit.appInit(this)
        // When the provider has no service, the safe call skips preference setup without an error.
        SpProvider.getInstance().service?.initSharedPreferences(this)
        AbTestUtil.initFirebaseConfig()
        // The empty handler swallows every error RxJava cannot deliver to a subscriber. Without
        // it, RxJava hands such errors to the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler {
            // ignore
        }
        initServiceConfig()
        // Crashlytics collects only in release builds. A failure here is logged and startup
        // continues.
        try {
            FirebaseCrashlytics.getInstance()
                .setCrashlyticsCollectionEnabled(!AppUtil.isDebug())
        } catch (e: Exception) {
            Flog.e(e.message)
        }
        AppsFlyerLib.getInstance().apply {
            // The attribution key comes from a string resource, and all four conversion callbacks
            // ignore their data.
            init(string(R.string.appsflyer_key), object : AppsFlyerConversionListener {
                override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
                }

                override fun onConversionDataFail(errorMessage: String?) {
                }

                override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
                }

                override fun onAttributionFailure(errorMessage: String?) {
                }
            }, this@CommonApplication);
            start(this@CommonApplication);
            // IMEI and Android ID collection are turned off and AppsFlyer debug logging is
            // disabled.
            setCollectIMEI(false)
            setCollectAndroidID(false)
            setDebugLog(false)
        }
    }

    /**
     * 初始化服务器配置信息
     * 获取只做一次
     */
    private fun initServiceConfig() {
        val serverProfileConfig = SharedPreferenceUtil.get("key_server_config", "")
        // An empty stored value means the config has never been saved. Once the JSON is stored,
        // this request is not sent again.
        if (serverProfileConfig.isEmpty()) {
            // The request runs on the IO scheduler and delivers on the main thread. Only the
            // success lambda writes the key, so nothing here is stored when the request fails.
            ApiService.api.getProfileOption().compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(null, { serverTypeConfig: ServerTypeConfig ->
                    SharedPreferenceUtil.put("key_server_config", JsonUtil.toJson(serverTypeConfig))
                }))
        }
    }

    /**
     * Tracks visibility through paired lifecycle counters. It posts ForegroundEvent(0) when the
     * first activity starts and ForegroundEvent(1) when the last one stops. It marks a logged-in
     * user's background moment so that the next resume can open the lock-pattern screen.
     */
    class StatisticActivityLifecycleCallback : Application.ActivityLifecycleCallbacks {
        private var isBackground = false;
        /**
         * These four counters only ever increase. Visibility and foreground state come from
         * comparing each started/stopped or resumed/paused pair.
         */
        private var started = 0
        private var stopped = 0
        private var resumed = 0
        private var paused = 0
        /**
         * The number of activities that have started but not yet stopped.
         */
        private var foregroundActivities = 0
        /**
         * Copied from the stopping activity. Example: a single activity rotating stops, so the
         * count drops to 0 with this flag true and no background event is posted. The new instance
         * then starts, the count returns to 1, and no foreground event is posted because the flag
         * is still true.
         */
        private var isChangingConfiguration = false
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        }

        override fun onActivityStarted(activity: Activity) {
            Flog.e(TAG, "start:" + activity.javaClass.simpleName)
            started++
            foregroundActivities++
            if (foregroundActivities == 1 && !isChangingConfiguration) {
                Flog.e(TAG, "application enter foreground")
                EventBusHelper.post(ForegroundEvent(0))

            }
            // Cleared after every start, so the flag only covers the single restart that follows a
            // configuration change.
            isChangingConfiguration = false
        }

        override fun onActivityResumed(activity: Activity) {
            Flog.e(TAG, "resume:" + activity.javaClass.simpleName)
            resumed++
            if (isBackground && isApplicationInForeground()) {
                isBackground = false
                // completion resolves the route's destination class. If the activity being resumed
                // is the lock screen itself, nothing more is launched, but isBackground has
                // already been cleared.
                val postcard = ARouter.getInstance().build("/setting/lock_pattern");
                LogisticsCenter.completion(postcard)
                if (postcard?.destination?.name == activity.javaClass.name) {
                    return
                }
                // The lock screen requires a logged-in user, a saved pattern and the global
                // allowShowLockPage switch.
                if (UserManager.getInstance().user != null
                    && LockPatternUtils(activity.applicationContext).savedPatternExists()
                    && allowShowLockPage
                ) {
                    val actLast = ActivityStackManager.getInstance().currentActivity()
                    actLast.let {
                        if (it != null) {
                            // is_open_main is true only when the stack holds exactly one activity
                            // and that activity is the dispatcher.
                            val isOpenMain = ActivityStackManager.getInstance()
                                .getActivitySize() == 1 && it.javaClass.simpleName.equals(
                                SIMPLE_NAME_DISPATCHER_ACTIVITY
                            )
                            val intent = Intent(activity, postcard?.destination)
                            intent.putExtra("is_open_main", isOpenMain)
                            // REORDER_TO_FRONT brings an existing lock-screen instance forward
                            // instead of stacking a second one.
                            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            activity.startActivity(intent)
                        }
                    }
                }
            }
        }


        override fun onActivityPaused(activity: Activity) {
            paused++
        }

        override fun onActivityStopped(activity: Activity) {
            Flog.e(TAG, "stop:" + activity.javaClass.simpleName)
            stopped++
            foregroundActivities--
            isChangingConfiguration = activity.isChangingConfigurations
            if (foregroundActivities == 0 && !isChangingConfiguration) {
                Flog.e(TAG, "application enter background")
                EventBusHelper.post(ForegroundEvent(1));
            }
            // Marks background only for a logged-in user and not during a configuration change. It
            // also needs either no started activity left or a screen that is not interactive. So
            // turning the screen off while the app is visible still sets the mark.
            if (!isChangingConfiguration && isLogin() && (!isApplicationVisible() || isScreenOff())) {
                isBackground = true
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {

        }

        companion object {
            private const val TAG = "CommonApplication"

            /**
             * Other code can set this to false to keep the lock screen from being shown when the
             * app returns.
             */
            var allowShowLockPage = true
        }

        private fun isLogin(): Boolean {
            return UserManager.getInstance().isLogin()
        }

        private fun isApplicationVisible(): Boolean {
            // Because neither counter ever resets, this is true exactly when at least one activity
            // is started and not yet stopped.
            return started > stopped
        }

        private fun isApplicationInForeground(): Boolean {
            return resumed > paused
        }

        private fun isScreenOff(): Boolean {
            val powerManager: PowerManager =
                BaseApplication.gContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            // isInteractive is false when the screen is off, and that is treated as the app being
            // out of sight.
            return !powerManager.isInteractive
        }


    }

    companion object {
        /**
         * Compared against an activity's simple class name, not its full name.
         */
        const val SIMPLE_NAME_DISPATCHER_ACTIVITY = "DispatcherActivity"
        /**
         * Each name is appended to ARouter's provider-table class prefix and each group name to
         * its group-table prefix in initConfig.
         */
        private val PROVIDER_TABLES = listOf("module_message", "module_spark", "module_agora")
        private val ROUTE_GROUPS = listOf("common", "forced", "agora", "moment", "user", "sign", "main", "verify", "account", "google", "payment", "setting", "discover", "spark", "contact", "profile", "Notification", "recordVideo", "videoCover", "tabAppCenter", "message", "arouter")

        /**
         * This static init runs when the class loads, before onCreate, so every refresh layout
         * created later gets these defaults. Each creator blanks every Classics text constant, so
         * only the arrow and progress drawables show.
         */
        init {


            //全局设置Header
            SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ ->
                ClassicsHeader.REFRESH_HEADER_PULLING = ""
                ClassicsHeader.REFRESH_HEADER_RELEASE = ""
                ClassicsHeader.REFRESH_HEADER_REFRESHING = ""
                ClassicsHeader.REFRESH_HEADER_LOADING = ""
                ClassicsHeader.REFRESH_HEADER_UPDATE = ""
                ClassicsHeader.REFRESH_HEADER_FINISH = ""
                ClassicsHeader.REFRESH_HEADER_FAILED = ""

                //其他Header属性设置... 
                ClassicsHeader(context).apply {
                    // The last-refresh time is hidden, and the drawable margin is 0 because there
                    // is no text next to it.
                    setEnableLastTime(false)
                    setDrawableMarginRight(0f)
                    setArrowDrawable(drawable(R.drawable.icon_refresh_arrow))
                    setProgressDrawable(drawable(R.drawable.icon_refresh))
                }
            }
            //全局设置Footer
            SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ ->

                ClassicsFooter.REFRESH_FOOTER_PULLING = ""
                ClassicsFooter.REFRESH_FOOTER_RELEASE = ""
                ClassicsFooter.REFRESH_FOOTER_LOADING = ""
                ClassicsFooter.REFRESH_FOOTER_FINISH = ""
                ClassicsFooter.REFRESH_FOOTER_FAILED = ""
                ClassicsFooter.REFRESH_FOOTER_NOTHING = ""
                ClassicsFooter.REFRESH_FOOTER_REFRESHING = ""

                //其他Footer属性设置...
                ClassicsFooter(context).apply {
                    // The footer uses the same arrow and progress drawables as the header, with no
                    // margin.
                    setDrawableMarginRight(0f)
                    setArrowDrawable(drawable(R.drawable.icon_refresh_arrow))
                    setProgressDrawable(drawable(R.drawable.icon_refresh))
                }
            }
        }
    }
}

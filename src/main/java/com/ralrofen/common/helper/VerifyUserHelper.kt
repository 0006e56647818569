/*
 * Chooses which identity-verification screen to open and launches it through ARouter, passing
 * route flags plus any extras the caller adds to the Postcard. goVerify either replays flags saved
 * in a Bundle (suspendVerify) or derives them from the current user's home and current location
 * (normalVerify). Both paths end in verifyUser, which maps four booleans onto one of three routes.
 * A single shared instance is exposed through the companion's lazy property.
 */
package com.ralrofen.common.helper

import android.os.Bundle
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.boolean

class VerifyUserHelper private constructor() {

    /**
     * A non-null Bundle always takes this branch, even an empty one. Its missing keys read as 0,
     * so an empty Bundle opens the liveness screen when the resource flag allows it and the record
     * guide otherwise.
     */
    fun goVerify(suspendInfo: Bundle? = null, param: ((Postcard) -> Unit)? = null) {
        if (suspendInfo != null) {
            suspendVerify(suspendInfo, param)
        } else {
            normalVerify(param)
        }
    }

    /**
     * 常态 verify
     */
    private fun normalVerify(param: ((Postcard) -> Unit)? = null) {
        val user = UserManager.instance.getUser()
        val stateId = user?.location?.stateId
        val curStateId = user?.curLocation?.stateId
        if (R.bool.has_liveness_verify.boolean) {
            // True when the home state id equals ILLINOIS, or when the current location matches by
            // state id, by a case-insensitive "Illinois" substring of curAddress, or by state
            // name. With no current location, only the state id check applies.
            val id320ModifyVerifyVisitor = if (stateId == ILLINOIS) {
                true
            } else {
                val curCondition = curStateId == ILLINOIS
                user?.curLocation?.let {
                    curCondition || it.curAddress?.contains(
                        ILLINOIS_NAME,
                        ignoreCase = true
                    ) == true || it.state.equals(ILLINOIS_NAME, ignoreCase = true)
                } ?: curCondition
            }
            if (id320ModifyVerifyVisitor) {
                //封住视频
                user?.hiddenVerifyVideo = 1
            }
            user?.hiddenVideo()
            val onlyIdVerify = !id320ModifyVerifyVisitor
            val shouldHiddenVerify = (TypeConfig.instance.hiddenLivenessId.contains(
                stateId
            ) || TypeConfig.instance.hiddenLivenessId.contains(
                curStateId
            ) || TypeConfig.instance.hiddenLivenessName.any {
                user?.curLocation?.curAddress?.contains(it, ignoreCase = true) == true
                        || user?.curLocation?.state.equals(it, ignoreCase = true)
            })
            // With a match this becomes verifyUser(true, false, x, false), which opens
            // /user/verifyId without a held ID. Without a match it becomes verifyUser(false, true,
            // x, true), where x is true unless a TypeConfig hidden id or name matches, so x picks
            // the liveness screen over the record guide.
            verifyUser(
                !onlyIdVerify,
                onlyIdVerify,
                !shouldHiddenVerify,
                onlyIdVerify,
                param = param
            )
        } else {
            user?.hiddenVideo()
            // Without the liveness resource, needLiveness is false, so this always ends on the
            // record-guide route.
            verifyUser(false, true, false, true, param = param)
        }
    }

    private fun suspendVerify(suspendInfo: Bundle, param: ((Postcard) -> Unit)? = null) {
        val isHiddenVideo = suspendInfo.getInt("hidden_Video", 0)
        val idVerifyType = suspendInfo.getInt("idVerifyType", 0)
        val hiddenVerifyLiveness = suspendInfo.getInt("hiddenVerifyLiveness", 0)
        // For example, hidden_Video=1, hiddenVerifyLiveness=1 and idVerifyType=1 open
        // /user/verifyId with needHoldId true. hiddenVerifyLiveness=1 with hidden_Video=0 falls
        // through to the record guide.
        verifyUser(
            isHiddenVideo == 1 && hiddenVerifyLiveness == 1,
            idVerifyType == 1,
            hiddenVerifyLiveness != 1,
            true,
            param = param
        )
    }

    /**
     * Checks run in order, so a true first argument opens /user/verifyId whatever the other flags
     * are. param runs last inside apply, so it can override the extras set before it.
     */
    private fun verifyUser(onlyIdVerify: Boolean, needHoldId: Boolean, needLiveness: Boolean, hiddenVerifyById: Boolean, param: ((Postcard) -> Unit)? = null) {
        if (onlyIdVerify) {
            //只使用 id verify
            ARouter.getInstance().build("/user/verifyId").apply {
                withBoolean("needHoldId", needHoldId)//true才意味着上传 身份证
                withBoolean("hidden_Video", true)
                param?.invoke(this)
            }.navigation()
        } else if (R.bool.has_liveness_verify.boolean && needLiveness) {
            //人脸 verify
            ARouter.getInstance().build("/user/verifyIdByLiveness").apply {
                withBoolean("NEED_HIDDEN_VERIFY_ID", hiddenVerifyById)
                param?.invoke(this)
            }.navigation()
        } else {
            //录制 verify
            ARouter.getInstance().build("/user/verifyIdByRecordGuide").apply {
                withBoolean("NEED_HIDDEN_VERIFY_ID", hiddenVerifyById)
                param?.invoke(this)
            }.navigation()
        }
    }

    companion object {

        @get:JvmName("instance")
        val instance by lazy { VerifyUserHelper() }
        fun getInstance() = instance

        const val ILLINOIS = "4245"
        const val ILLINOIS_NAME = "Illinois"
    }
}

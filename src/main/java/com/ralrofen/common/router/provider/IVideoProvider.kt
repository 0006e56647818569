package com.ralrofen.common.router.provider

import com.alibaba.android.arouter.facade.template.IProvider
import com.ralrofen.common.data.entity.AgoraCallVideoSignalStatus

/**
 * What a video chat module offers to the others.
 */
interface IVideoProvider : IProvider {
    fun initTRTC()
    fun startCall(toUid: String, roomId: String)
    fun destroy(needVideoChat: Boolean)
    fun sendAgoraSignal(action: Int, status: AgoraCallVideoSignalStatus)
}

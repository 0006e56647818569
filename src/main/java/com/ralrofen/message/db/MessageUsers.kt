/*
 * Holds one chat partner's profile, relationship flags, draft and last-message state as a mutable
 * record, with every property defaulted so an instance can be built empty and filled in field by
 * field.
 */
package com.ralrofen.message.db

import com.ralrofen.common.data.entity.CropInfoEntity
import com.ralrofen.message.entity.ReplyInfo

/**
 * Because every constructor parameter has a default, Kotlin also emits a no-argument constructor
 * on the JVM. Equality, hashCode and copy cover all listed properties; copy shares the nested
 * Location, ReplyInfo and CropInfoEntity objects rather than duplicating them. Since properties
 * are var, changing one after storing the instance in a hash set or map changes its hash. Most
 * flags default to 0, but displayCertifiedIncomeIcon defaults to 1 (shown) and both sent-message
 * statuses to -1, so a fresh instance differs from one with every number set to 0.
 */
data class MessageUsers(
    var userId : String = "",
    var displayCertifiedIncomeIcon: Int = 1, //0(不展示)/1(展示)
    var age: Int = 0,
    var body: Long = 0,
    var disability: Long = 0,
    var avatar: String? = "",
    var blockedMe: Int = 0,//是否被用户拉黑
    var draft: String = "",
    var draftCreated: Long = 0,
    var created: Long = 0L,
    var topTime: Long = 0L,
    var lastMessageCreated: Long = 0L,
    var distance: Float = 0.0f,
    var ethnicity: Long = 0,
    var gender: Int = 0,
    var haveKids: String? = "",
    var headline: String? = "",
    var height: Int = 0,
    var intervalTime: String? = "",
    var lastActiveTime: String? = "",
    var lastMessage: String? = "",
    var lastMessageSenderId: String? = "",
    var lastHistoryId: String? = "",
    var liked: Int = 0,//是否赞过(是否点赞过对方)
    var likedMe: Int = 0,//是否被赞(是否被对方点赞)
    var hidden: Int = 0,//是否被隐藏
    var hiddenGender: Int = 0,//是否屏蔽异性
    var verifiedIncomeType: Int = 0,//是否认证收入 0未认证、1人工审核、2Onfido审核
    var location: Location = Location(),
    var replyInfo: ReplyInfo = ReplyInfo(),
    var cropInfo: CropInfoEntity= CropInfoEntity(),
    var marital: Int = 0,
    var member: Int = 0,
    var messageType: String? = "",
    var status: Int = 0,
    var newMessageCnt: Int = 0,
    var online: Int = 0,
    var hiddenOnline: Int = 0,
    var photoCnt: Int = 0,
    var roomId: String? = "",
    var username: String? = "",
    var verified: Int = 0,
    var verifiedIncome: Int = 0,
    var visitedMeCnt: Int = 0,
    var canAccessMyPrivate: Int = 0, //是否能访问隐私照片(0=>否 1=>是)
    var realChat: Int = 0,
    var reactionType: Int = 0,//用户最后一次的活动事件
    var matchedExpired: Int = 0,//是否过期
    var matchedExpiredTime: Long = 0L,
    var sentMessageStatus: Int = -1, //用户发送消息的状态
    var canWink: Int = 0,//是否可以wink用户
    var sentMessageToUserStatus: Int = -1,//用户是否给点击了用户消息按钮
    var isStaff: Int = 0,//是否为Staff
    var teamChannelIsOpen: String = "",//表示判断是否拥有权限的key
    var backgroundUrl: String = "",//背景文件地址
    var backgroundAttachId: String = "",//背景文件ID
    var xInfo: String = "",//Vip/svip/barcode信息
)

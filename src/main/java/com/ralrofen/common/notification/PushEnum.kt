/*
 * Maps the type string of a push payload to the name of its notification group; those group names
 * are the constants PushGroupEnum uses, which gives each group its summary id. Each pushType
 * equals its constant's name. For example, a payload of type "Wink" gives Wink, then
 * GROUP_CONNECTIONS, then PushGroupEnum.Connections with groupId 3.
 */
package com.ralrofen.common.notification

/**
 * The push types (the "type" of a push payload) and the group each belongs to.
 */
enum class PushEnum(val pushType: String, val groupName: String) {
    Default("Default", PushConstants.GROUP_DEFAULT),
    /**
     * These eight types share the messages group, id 6.
     */
    Message("Message", PushConstants.GROUP_MESSAGES),
    Image("Image", PushConstants.GROUP_MESSAGES),
    LiveSupportMessage("LiveSupportMessage", PushConstants.GROUP_MESSAGES),
    TeamChannel("TeamChannel", PushConstants.GROUP_MESSAGES),
    TeamChannelComplete("TeamChannelComplete", PushConstants.GROUP_MESSAGES),
    TeamChannelVerify("TeamChannelVerify", PushConstants.GROUP_MESSAGES),
    TeamChannelInactiveShort("TeamChannelInactiveShort", PushConstants.GROUP_MESSAGES),
    TeamChannelInactiveLong("TeamChannelInactiveLong", PushConstants.GROUP_MESSAGES),
    /**
     * These nine types form the connections group, id 3.
     */
    Like("Like", PushConstants.GROUP_CONNECTIONS),
    Match("Match", PushConstants.GROUP_CONNECTIONS),
    Wink("Wink", PushConstants.GROUP_CONNECTIONS),
    View("View", PushConstants.GROUP_CONNECTIONS),
    RequestPhoto("RequestPhoto", PushConstants.GROUP_CONNECTIONS),
    AcceptPhoto("AcceptPhoto", PushConstants.GROUP_CONNECTIONS),
    SharePhoto("SharePhoto", PushConstants.GROUP_CONNECTIONS),
    NewPhotoUploadRequest("NewPhotoUploadRequest", PushConstants.GROUP_CONNECTIONS),
    ProfileComment("ProfileComment", PushConstants.GROUP_CONNECTIONS),
    /**
     * These six types form the activities group, id 8.
     */
    LikeTimeline("LikeTimeline", PushConstants.GROUP_ACTIVITIES),
    CommentTimeline("CommentTimeline", PushConstants.GROUP_ACTIVITIES),
    LikeBlog("LikeBlog", PushConstants.GROUP_ACTIVITIES),
    BlogComment("BlogComment", PushConstants.GROUP_ACTIVITIES),
    BlogCommentReply("BlogCommentReply", PushConstants.GROUP_ACTIVITIES),
    BlogFollow("BlogFollow", PushConstants.GROUP_ACTIVITIES),
    DriftBottle("DriftBottle", PushConstants.GROUP_DRIFT_BOTTLE),
    /**
     * Both profile tip types go to group id 4.
     */
    ProfileTips("ProfileTips", PushConstants.GROUP_PROFILE_TIPS),
    WeeklyProfileInsights("WeeklyProfileInsights", PushConstants.GROUP_PROFILE_TIPS),
    /**
     * The only type in the new-user-tips group, id 2.
     */
    UserNoRegister("UserNoRegister", PushConstants.GROUP_NEW_USER_TIPS),
    /**
     * These six types share the default group, id 1, with Default itself; no type here maps to
     * GROUP_SURVEY.
     */
    GuideForNeverPremium("GuideForNeverPremium", PushConstants.GROUP_DEFAULT),
    ExpiringDate("ExpiringDate", PushConstants.GROUP_DEFAULT),
    AlreadyExpiredFirst("AlreadyExpiredFirst", PushConstants.GROUP_DEFAULT),
    GracePeriodBegins("GracePeriodBegins", PushConstants.GROUP_DEFAULT),
    OnHoldBegins("OnHoldBegins", PushConstants.GROUP_DEFAULT),
    DiscountOffPromotionSecond("DiscountOffPromotionSecond", PushConstants.GROUP_DEFAULT)
}

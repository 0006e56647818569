package com.ralrofen.common.notification

/**
 * The notification groups; groupId is the id of the group's summary notification.
 */
enum class PushGroupEnum(val groupId: Int, val groupName: String) {
    Default(1, PushConstants.GROUP_DEFAULT),
    NewUserTips(2, PushConstants.GROUP_NEW_USER_TIPS),
    Connections(3, PushConstants.GROUP_CONNECTIONS),
    ProfileTips(4, PushConstants.GROUP_PROFILE_TIPS),
    DriftBottle(5, PushConstants.GROUP_DRIFT_BOTTLE),
    Messages(6, PushConstants.GROUP_MESSAGES),
    Survey(7, PushConstants.GROUP_SURVEY),
    Activities(8, PushConstants.GROUP_ACTIVITIES)
}

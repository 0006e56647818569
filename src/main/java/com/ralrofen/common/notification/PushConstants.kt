/*
 * Gathers string constants used by the push and notification code. The GROUP_ values name
 * notification groups, the PUSH_ keys name fields of a server push payload, and the EXTRA_ keys
 * name further parameters. The class has no state or methods of its own; every value is a
 * compile-time constant.
 */
package com.ralrofen.common.notification

class PushConstants {

    /**
     * Const vals in a companion object compile to static fields, so Kotlin and Java callers read
     * them as PushConstants.NAME without creating an instance.
     */
    companion object {

        /**
         * 通知分组ID
         */
        const val GROUP_DEFAULT = "Default"
        const val GROUP_NEW_USER_TIPS = "NewUserTips"
        const val GROUP_CONNECTIONS = "Connections"
        const val GROUP_PROFILE_TIPS = "ProfileTips"
        const val GROUP_DRIFT_BOTTLE = "DriftBottle"
        const val GROUP_MESSAGES = "Messages"
        const val GROUP_SURVEY = "Survey"
        /**
         * Eight group IDs in all, counting GROUP_DEFAULT, each a distinct string.
         */
        const val GROUP_ACTIVITIES = "Activities"

        // Push 数据结构定义

        /**
         * 服务器推送Key
         */

        //类型
        const val PUSH_PARAMS_TYPE = "type"

        //通知标题
        const val PUSH_PARAMS_TITLE = "title"

        //通知正文
        const val PUSH_PARAMS_MESSAGE = "message"

        //未读数量
        const val PUSH_PARAMS_COUNT = "count"

        //扩展字段
        const val PUSH_PARAMS_EXTRA = "extra"

        //会话数据
        const val PUSH_CONVERSATION_DATA = "chatUserItem"

        //是否在线
        const val PUSH_IS_ON_LINE = "isOnline"

        //用户id
        const val EXTRA_PARAMS_USER_ID = "userId"

        //用户名
        const val EXTRA_PARAMS_USER_NAME = "userName"

        //头像I地址
        const val EXTRA_PARAMS_AVATAR_URL = "avatarUrl"


        /********************* 消息推送 *******************/

        //Blog ID
        const val EXTRA_PARAMS_BLOG_ID = "blogId"

        //消息中心推送key
        const val EXTRA_MSG_NEW_CNT = "newMessageCnt"

        //消息中心是否可以推送本地消息 true：可以，false: 不可以
        const val EXTRA_PARAMS_CAN_PUSH_LOCAL_MSG = "canPushLocalMsg"

        //ChatRoom的配对id
        const val EXTRA_PARAMS_ROOM_ID = "roomId"

        // 泡泡
        const val EXTRA_PARAMS_Bubble = "Bubble"

        //金星连接的信息/瓶子ID
        const val EXTRA_PARAMS_BOTTLE_ID = "bottle_id"

        //时间轴主键ID
        const val EXTRA_PARAMS_TIMELINE_ID = "timelineId"
    }
}

/*
 * Groups the chat module's navigation strings into nested objects, one per screen, each holding a
 * PATH and, for some screens, the keys used to pass extras to it. Nothing here runs: every member
 * is a compile-time const, so callers embed the values at build time and any edit needs those
 * callers rebuilt. Paths are compared as exact strings, so the leading segment (mostly /message,
 * but also /common and /user) and the letter case must be kept as written.
 */
package com.ralrofen.common.router

/**
 *@Des 聊天模块路由
 */
object CompMessage {
  /**
   * BOLT_IMAGE sits directly on CompMessage rather than inside a screen object, and unlike most
   * keys in MessageTab its value is lower snake case.
   */
  const val BOLT_IMAGE = "bolt_image"
  /**
   * MessageTab carries the largest set of extra keys; ChatRoomTopicReportHistory defines its own
   * GROUP_ID string, so a value stored under CHAT_ROOM_GROUP_ID is not found with that other key.
   */
  object MessageTab {
    const val PATH = "/message/messageTab"
    const val CHAT_USER_NAME = "CHAT_USER_NAME"
    const val CHAT_USER_NAME_BACKGROUND_ATTACH_ID = "CHAT_USER_NAME_BACKGROUND_ATTACH_ID"
    /**
     * The name and the value differ: the stored string is CHAT_USER_NAME_ID, so readers of this
     * extra must use the constant rather than a literal written from its name.
     */
    const val CHAT_USER_ID = "CHAT_USER_NAME_ID"
    const val CHAT_TENSOR_CATEGORIES = "CHAT_TENSOR_CATEGORIES"
    const val CHATROOM_LIST_HEIGHT = "CHATROOM_LIST_HEIGHT"
    const val CHATROOM_CURRENT_SHOW_POSITION = "CHATROOM_CURRENT_SHOW_POSITION"
    const val TOPIC_ROOM_CURRENT_SHOW_POSITION = "TOPIC_ROOM_CURRENT_SHOW_POSITION"
    /**
     * The keys from here through CHAT_USER_ALL_LOCAL_SEARCH_KEY are lower case while the rest of
     * MessageTab is upper case; this only works if writer and reader use the same constant.
     */
    const val CHAT_USER_OPEN_FROM_KEY = "chat_user_open_from"
    const val CHAT_USER_SEND_MESSAGE_KEY = "chat_user_send_message_data_key"
    const val CHAT_USER_ITEM_DATA_KEY = "chat_user_item_data_key"
    const val CHAT_USER_ALL_LOCAL_SEARCH_KEY = "chat_user_all_local_search_key"
    const val CHAT_ROOM_GROUP_ID = "CHAT_ROOM_GROUP_ID"
    const val CHAT_ROOM_TYPE = "CHAT_ROOM_TYPE"
    const val CHAT_ROOM_GROUP_TITLE = "CHAT_ROOM_GROUP_TITLE"
    const val CHAT_ROOM_TOPIC_COVER_ID = "CHAT_ROOM_TOPIC_COVER_ID"
    const val CHAT_ROOM_TOPIC_OWNER_ID = "CHAT_ROOM_TOPIC_OWNER_ID"
    const val CHAT_ROOM_TOPIC_DESCRIPTION = "CHAT_ROOM_TOPIC_DESCRIPTION"
    const val CHAT_ROOM_NEED_CUSTOM_STICKER = "CHAT_ROOM_NEED_CUSTOM_STICKER"
    const val ENTER_CHAT_SELF_TOPIC_ROOM = "ENTER_CHAT_SELF_TOPIC_ROOM"
    const val ENTER_CHAT_SELF_TOPIC_ROOM_FIRST_CREATE = "ENTER_CHAT_SELF_TOPIC_ROOM_FIRST_CREATE"
    const val COMPANION_ID_INVITE = "COMPANION_ID_INVITE"
    const val CHAT_INVITE_TITLE = "CHAT_INVITE_TITLE"
    const val COMPANION_IS_INVITE_TYPE = "COMPANION_IS_INVITE_TYPE"
  }
  object AddCustomSticker{
    const val PATH = "/message/add_custom_sticker"

  }
  object MessageConversation {
    const val PATH = "/message/conversation"

  }
  object MessageChat {
    const val PATH = "/message/messageChat"

  }

  object MessageChatRoom {
    const val PATH = "/message/chat_room_common"

  }

  object MessageChatRoomAnonymous {
    const val PATH = "/message/chat_room_anonymous"

  }

  object MessageChatRoomOption {
    const val PATH = "/message/chat_room_option"

  }
  object MessageChatSearch {
    const val PATH = "/message/messageSearch"

  }
  object MessageMillionairesChatRoom {
    const val PATH = "/message/millionaires_chatroom"

  }
  object MessageFemaleChatRoom {
    const val PATH = "/message/female_chatroom"

  }
  object MessageMaleChatRoom {
    const val PATH = "/message/male_chatroom"

  }
  object HivMessageChatRoom {
    const val PATH = "/message/chat_room_hiv"
  }

  object HerpesMessageChatRoom {
    const val PATH = "/message/chat_room_herpes"
  }
  object MessageChatTopicListRoom {
    /**
     * This path starts with /common, not /message, even though the object sits among the chat
     * routes.
     */
    const val PATH = "/common/chat_topic_room_list"

  }
  object MessageOutApp {
    const val PATH = "/message/messageOutApp"
  }
  object MessageChatSelectTheme {
    const val PATH = "/message/messageSelectTheme"
  }
  object MessageChatSelectCustomTheme {
    const val PATH = "/message/messageSelectCustomTheme"

  }
  object MessageBubble {
    const val PATH = "/message/messageChatBubble"
  }
  object MessageChatSelectOriginTheme {
    const val PATH = "/message/messageSelectOriginTheme"
  }
  object MessageRoomTopicDetails {
    const val PATH = "/message/topicDetailActivity"
  }
  object MessageSelfRoomTopicDetails {
    /**
     * This path starts with /user, so it belongs to a different route group from its neighbours
     * here.
     */
    const val PATH = "/user/selfTopicDetailActivity"
  }
  object MessageRoomTopicClassification {
    const val PATH = "/message/classificationActivity"
  }
  object MessageRoomTopicInvite {
    const val PATH = "/message/topicInviteActivity"
  }
  object MessageTopicRoomSearch {
    const val PATH = "/message/chatTopicRoomSearchActivity"
  }
  object Provider{
    const val PATH = "/message/messageProvider"
  }
  object MessageBoostResult{
    const val PATH = "/message/messageBoostResult"
  }
  object ChatRoomMillionaireReportHistory{
    const val PATH = "/message/chatRoomMillionaireReportHistory"
    /**
     * The ChatRoom report-history objects all define ITEM_SELECT_LIST with this same value, so a
     * list stored with one object's constant can be read with any of the others.
     */
    const val ITEM_SELECT_LIST = "ITEM_SELECT_LIST"
  }
  object ChatRoomAnonymousReportHistory{
    const val PATH = "/message/chatRoomAnonymousReportHistory"
    const val ITEM_SELECT_LIST = "ITEM_SELECT_LIST"
  }
  object ChatRoomTopicReportHistory{
    const val PATH = "/message/chatRoomTopicReportHistory"
    const val ITEM_SELECT_LIST = "ITEM_SELECT_LIST"
    const val GROUP_ID = "GROUP_ID"
    const val CHATROOM_TITLE = "chatroom_title"
  }
  object ChatRoomReportHistory{
    const val PATH = "/message/chatRoomReportHistory"
    const val ITEM_SELECT_LIST = "ITEM_SELECT_LIST"
  }
  object ChatRoomMaleReportHistory{
    const val PATH = "/message/chatRoomMaleReportHistory"
    const val ITEM_SELECT_LIST = "ITEM_SELECT_LIST"
  }
  object ChatRoomFemaleReportHistory{
    const val PATH = "/message/chatRoomFemaleReportHistory"
    const val ITEM_SELECT_LIST = "ITEM_SELECT_LIST"
  }
  object MessageReportHistory{
    const val PATH = "/message/messageHistoryReport"
    /**
     * This value is lower case, unlike the ITEM_SELECT_LIST strings of the ChatRoom report
     * objects; string keys are case-sensitive, so the two cannot be swapped.
     */
    const val ITEM_SELECT_LIST = "item_select_list"
    const val USER_INFO = "user_INFO"
  }
  object SurveyUserOrigins{
    const val PATH = "/message/SurveyUserOrigins"
    /**
     * The value is the lower-case word other, and any comparison against it is exact and
     * case-sensitive.
     */
    const val ANSWER_KEY_OTHER = "other"
  }
}

/*
 * Maps each kind of chat message to the integer id the server uses. The ids run from 0 to 37 with
 * no gaps. 10000 stands apart as the offset for received rows.
 */
package com.ralrofen.message.msgenum

/**
 * Type id of a chat message (type_id on the socket, message_type in history). A received row's view
 * type is its id plus MESSAGE_TYPE_FOR_RECEIVE.
 */
enum class MessageTypeIdEnum(val value: Int) {
    MESSAGE_TYPE_UN_KNOW(0),
    TEXT(1),
    IMAGE(2),
    VOICE(3),
    VIDEO(4),
    WINK(5),
    LIKE(6),
    MATCH(7),
    MESSAGE_TYPE_REPLY(8),
    MESSAGE_TYPE_RE_CALL(9),
    FIRST_DATE_IDEAS(10),
    MESSAGE_TYPE_STICKER_ANIM(11),
    MESSAGE_TYPE_STICKER_CUSTOM(12),
    MESSAGE_TYPE_TENOR_GIF(13),
    MESSAGE_TYPE_PREMIUM_WINK(14),
    PRIVATE_ALBUM_REQUEST(15),
    ACCEPT_PRIVATE_ALBUM_REQUEST(16),
    MESSAGE_TYPE_REQUEST_UPLOAD_PHOTO(17),
    MESSAGE_TYPE_INVITE_UPLOAD_PHOTO_CHANGES(18),
    MESSAGE_TYPE_UPLOAD_PRIVATE_PHOTO_NOTIFY_OTHERS(19),
    MESSAGE_TYPE_TIPS(20),
    MESSAGE_TYPE_AUTO_REPLY(21),
    MESSAGE_TYPE_BOLT(22),
    MESSAGE_TYPE_GOLD(23),
    MESSAGE_TYPE_GET_BOOST_BY_UPGRADE(24),
    MESSAGE_TYPE_SUPPORT_VERIFY(25),
    MESSAGE_TYPE_TEAM_CHANNEL(26),
    MESSAGE_TYPE_CHAT_ROOM_INVITE(27),
    MESSAGE_TYPE_INVITE_FRIEND_EARN_MONEY_TIP(28),
    MESSAGE_TYPE_CHANGE_CHAT_THEME(29),
    MESSAGE_TYPE_CLEAR_CHAT_THEME(30),
    MESSAGE_TYPE_TRTC(31),
    MESSAGE_TYPE_VOICE_CALL(32),
    MESSAGE_TYPE_STICKER_ICON(33),
    MESSAGE_TYPE_INVITE_COMPANION(34),
    MESSAGE_TYPE_ASK_JOIN_COMPANION(35),
    MESSAGE_TYPE_LIKE_COMPANION(36),
    MESSAGE_TYPE_REHOST_COMPANION(37),
    /**
     * This sits above the largest id, 37, so a received row's view type never equals a sent one's:
     * a received IMAGE row is 2 + 10000 = 10002.
     */
    MESSAGE_TYPE_FOR_RECEIVE(10000);

    /**
     * fromInt scans values() in declaration order on each call. It maps 10000 to
     * MESSAGE_TYPE_FOR_RECEIVE, but a received view type such as 10002 matches no entry, so
     * fromInt throws.
     */
    companion object {
        /**
         * @throws IllegalArgumentException for an id no type has
         */
        @JvmStatic
        fun fromInt(value: Int): MessageTypeIdEnum =
            values().firstOrNull { it.value == value } ?: throw IllegalArgumentException("unknown message type $value")
    }
}

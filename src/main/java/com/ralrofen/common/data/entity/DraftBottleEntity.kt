/*
 * Gson-mapped draft bottle record shared by an owner and a receiver; it implements Serializable.
 * The derived properties compare ownerId with the user held by UserManager to decide which side is
 * the current user. They then return the other party's id, display name or anonymity flag. Flags
 * and counts arrive as strings, with "1" meaning anonymous.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.R
import com.ralrofen.common.manager.UserManager
import java.io.Serializable

class DraftBottleEntity : Serializable {
    /**
     * Accepts either "anonymous" or "owner_anonymous" as the JSON key; only the string "1" marks
     * the owner as anonymous.
     */
    @SerializedName("anonymous", alternate = arrayOf("owner_anonymous"))
    var ownerAnonymous = "0"

    @SerializedName("timestamp")
    var timestamp: String? = null

    @SerializedName("gender", alternate = arrayOf("owner_gender"))
    var ownerGender: String? = null

    @SerializedName("send_date")
    var sendDate: String? = null

    @SerializedName("bottle_icon")
    var bottleIcon: DraftBottlePhotoEntity? = null

    @SerializedName("bottle_id")
    var bottleId = ""

    @SerializedName("relevance_id")
    var relevanceId: String = ""

    @SerializedName("owner_id")
    var ownerId: String = ""

    @SerializedName("descr")
    var descr: String? = null

    /**
     * Either listed JSON key deserializes into this field.
     */
    @SerializedName("bottle_picture", alternate = arrayOf("bottle_pictrue"))
    var bottlePicture: DraftBottlePhotoEntity? = null
    @SerializedName("username", alternate = arrayOf("owner_username"))
    var ownerUsername = ""

    @SerializedName("last_message")
    var lastMessage = ""

    @SerializedName("receiver_username")
    var receiverUsername = ""

    @SerializedName("comment_unsee_cnt")
    var unSeeCnt = "0"

    @SerializedName("receiver_anonymous")
    var receiverAnonymous = "0"


    @SerializedName("receiver_id")
    var receiverId: String = ""

    @SerializedName("receiver_gender")
    var receiverGender: String = ""

    @SerializedName("owner_status")
    var ownerStatus: String = ""

    /**
     * With no logged-in user, userId is null and never equals ownerId, so the owner's fields are
     * returned.
     */
    val otherId: String
        get() = if (ownerId == UserManager.getInstance().user?.userId) receiverId
        else ownerId

    /**
     * Example: the current user is the owner and receiverAnonymous is "1", so this yields
     * "Anonymous" instead of receiverUsername.
     */
    val otherName: String
        get() = if (ownerId == UserManager.getInstance().user?.userId)
            (if (receiverAnonymous == "1") "Anonymous" else receiverUsername)
        else (if (ownerAnonymous == "1") "Anonymous" else ownerUsername)

    val otherAnonymous: Boolean
        get() = if (ownerId == UserManager.getInstance().user?.userId) receiverAnonymous == "1"
        else ownerAnonymous == "1"

    /**
     * Unlike the properties above, this requires a logged-in user; the !! throws when UserManager
     * holds none.
     */
    val isSelfOwner: Boolean
        get() = ownerId == UserManager.getInstance().user!!.userId

    val ownerAnonymousIcon: Int
        get() {
            return R.drawable.bottle_draft_man
        }
    val receiverAnonymousIcon: Int
        get() {
            return R.drawable.bottle_draft_man
        }

    /**
     * True only for the status strings "3", "4" and "5"; an empty ownerStatus counts as available.
     */
    val isUnavaiableUser: Boolean
        get() {
            return ownerStatus == "3" || ownerStatus == "4" || ownerStatus == "5"
        }
}

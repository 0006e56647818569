/*
 * Holds the outcome of an avatar change, with Gson mapping the "ret" key to result.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

open class SetAvatarEntity {

    @SerializedName("ret")
    var result : Boolean = false

    var setPending : Boolean = false
    var verifiedInfo : AvatarVerifiedInfoEntity? = null

}

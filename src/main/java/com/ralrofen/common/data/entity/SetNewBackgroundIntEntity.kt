/*
 * Holds the outcome of a background change, with backgroundId and a message.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

open class SetNewBackgroundIntEntity {

     /**
      * Gson fills this from "ret"; -1 remains only if the response carries no such key.
      */
     @SerializedName("ret")             var result     = -1       // -1:시작값
     @SerializedName("backgroundId")    var backgroundId: String  = ""

     var msg    : String  = ""
}

/*
 * Holds the configuration lists that a JSON payload supplies, with Gson's SerializedName
 * annotations binding each property to one JSON key. Most entries are lists of TypeEntity, while a
 * few use other element types: PerfectDataCategoryEntity, TopicCoverEntity, TypeLevelEntity,
 * PremiumWinkIconEntity and plain strings, plus one string-to-string map. Gson fills the
 * properties from a parsed object, and every property is a var, so code may replace any list after
 * parsing.
 */
package com.ralrofen.common.data.config

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.data.entity.TopicCoverEntity
import com.ralrofen.common.helper.PremiumWinkIconEntity

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor,
 * and a key missing from the JSON keeps its default rather than failing. Gson matches on the
 * annotation string, not the property name, so matchGender reads "match_gender" and
 * chatRoomOnlineStatus reads "on_offline"; renaming a property is harmless, but changing an
 * annotation string changes which key is read. hiddenLivenessStateNames is the only nullable
 * property and defaults to null rather than an empty list, so readers must handle null there.
 * perfectDataCategory defaults to an ArrayList, while the other lists default to emptyList().
 */
data class ServerTypeConfig (
        @SerializedName("body")
        var body:List<TypeEntity> = emptyList(),

        @SerializedName("drink")
        var drink:List<TypeEntity> = emptyList(),

        @SerializedName("education")
        var education:List<TypeEntity> = emptyList(),

        @SerializedName("ethnicity")
        var ethnicity:List<TypeEntity> = emptyList(),

        @SerializedName("eyes")
        var eyes:List<TypeEntity> = emptyList(),

        @SerializedName("favoriteMusic")
        var favoriteMusic:List<TypeEntity> = emptyList(),

        @SerializedName("hair")
        var hair:List<TypeEntity> = emptyList(),

        @SerializedName("haveChildren")
        var haveChildren:List<TypeEntity> = emptyList(),

        @SerializedName("height")
        var height:List<TypeEntity> = emptyList(),

        @SerializedName("hobby")
        var hobby:List<TypeEntity> = emptyList(),

        @SerializedName("income")
        var income:List<TypeEntity> = emptyList(),

        @SerializedName("language")
        var language:List<TypeEntity> = emptyList(),

        @SerializedName("occupation")
        var occupation:List<TypeEntity> = emptyList(),

        @SerializedName("personality")
        var personality:List<TypeEntity> = emptyList(),

        @SerializedName("pet")
        var pet:List<TypeEntity> = emptyList(),

        @SerializedName("religion")
        var religion:List<TypeEntity> = emptyList(),

        @SerializedName("sign")
        var sign:List<TypeEntity> = emptyList(),

        @SerializedName("smoke")
        var smoke:List<TypeEntity> = emptyList(),

        @SerializedName("wantChildren")
        var wantChildren:List<TypeEntity> = emptyList(),

        @SerializedName("gender")
        var gender:List<TypeEntity> = emptyList(),

        @SerializedName("match_gender")
        var matchGender:List<TypeEntity> = emptyList(),

        @SerializedName("distance")
        var distance:List<TypeEntity> = emptyList(),

        @SerializedName("relationShip")
        var relationShip:List<TypeEntity> = emptyList(),

        @SerializedName("marital")
        var marital:List<TypeEntity> = emptyList(),

        @SerializedName("relation")
        var relation:List<TypeEntity> = emptyList(),

        @SerializedName("perfectDataCategory")
        var perfectDataCategory:List<PerfectDataCategoryEntity> = arrayListOf(),

        @SerializedName("disability")
        var disability:List<TypeEntity> = emptyList(),

        @SerializedName("netWorth")
        var netWorth:List<TypeEntity> = emptyList(),

        @SerializedName("positiveSince")
        var positiveSince:List<TypeEntity> = emptyList(),

        @SerializedName("on_offline")
        var chatRoomOnlineStatus:List<TypeEntity> = emptyList(),

        @SerializedName("topicBackground")
        var topicBackground:List<TopicCoverEntity> = emptyList(),

        @SerializedName("hashtags")
        var hashtags:List<TypeEntity> = emptyList(),

        @SerializedName("hashtagReplaceMap")
        var hashtagReplaceMap:Map<String,String> = emptyMap(),

        @SerializedName("favoriteThings")
        var favoriteThings:List<TypeLevelEntity> = emptyList(),

        @SerializedName("funEventBackground")
        var funEventBackground:List<String> = emptyList(),

        @SerializedName("sexualities")
        var sexualities:List<TypeEntity> = emptyList(),

        @SerializedName("premiumWinkInfo")
        var premiumWinkInfo: List<PremiumWinkIconEntity> = emptyList(),

        @SerializedName("hiddenLivenessStateIds")
        var hiddenLivenessStateIds: List<String> = emptyList(),

        @SerializedName("hiddenLivenessStateNames")
        var hiddenLivenessStateNames: List<String>? = null

)

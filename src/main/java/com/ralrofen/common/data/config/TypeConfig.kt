/*
 * Serves the app's option lists (gender, body, distance, disability and many others) as
 * TypeEntityList values, each backed by a bundled JSON asset and overridden by server data held in
 * a ServerTypeConfig. The singleton's init reads that config from SharedPreferences, and
 * updateTypeConfig replaces it from the network or from a caller and writes it back. Each list
 * getter passes its cached field to getField, which keeps the cache unless it is empty or
 * isNewData sees a different server list; otherwise it parses the asset and lets readFromSp swap
 * in the server entries. Several getters then post-process the result, so a read may edit or
 * rebuild the list it returns.
 */
package com.ralrofen.common.data.config

import android.annotation.SuppressLint
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.TopicCoverEntity
import com.ralrofen.common.helper.PremiumWinkIconEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.genderToSingular
import com.ralrofen.libs.utils.json.JsonUtil
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Used as one shared instance through the companion's lazy instance, and every getter reads
 * serverTypeConfig, so a config update is visible to later reads of any list.
 */
class TypeConfig {

    /**
     * Key groups used by isFemale, isMale and isCouple: a gender value matches a group only when
     * every key derived from it is in that group.
     */
    var femaleKeyList: List<Long> = listOf(1L, 512L)
    var maleKeyList: List<Long> = listOf(2L, 1024L)
    var coupleKeyList: List<Long> = listOf(4L, 4096L)

    /**
     * Breaks the gender value into keys through typeGender.getKeyListByKeySum and requires all of
     * them to be female keys, so a value whose keys include both a female and a male key fails
     * both isFemale and isMale. If that key list comes back empty, containsAll is true and all
     * three checks return true.
     */
    fun isFemale(gender: Int): Boolean {
        val keyList = typeGender.getKeyListByKeySum(gender.toLong())
        return femaleKeyList.containsAll(keyList)
    }

    fun isMale(gender: Int): Boolean {
        val keyList = typeGender.getKeyListByKeySum(gender.toLong())
        return maleKeyList.containsAll(keyList)
    }

    fun isCouple(gender: Int): Boolean {
        val keyList = typeGender.getKeyListByKeySum(gender.toLong())
        return coupleKeyList.containsAll(keyList)
    }

    companion object {
        private const val TYPE_GENDER = "type_gender.json"
        private const val TYPE_RELOCATION_TYPE = "type_relocation.json"
        private const val TYPE_SEXUALITY = "type_sexuality.json"
        private const val TYPE_RELATIONSHIP_STATUS = "type_relationship_status.json"
        private const val TYPE_MATCH_GENDER = "type_match_gender.json"

        private const val TYPE_BODY = "type_body.json"
        private const val TYPE_DISTANCE = "type_distance.json"
        private const val TYPE_DISTANCE_SPARK_IS_EMPTY = "type_distance_spark_is_empty.json"
        private const val TYPE_EDUCATION = "type_education.json"
        private const val TYPE_ETHNICITY = "type_ethnicity.json"
        private const val TYPE_EYE = "type_eye.json"
        private const val TYPE_RECEIVED_HPV = "type_received_hpv.json"
        private const val TYPE_FILTER_DISTANCE = "type_filter_distance.json"
        private const val TYPE_HAIR = "type_hair.json"
        private const val TYPE_HAVE_CHILDREN = "type_have_children.json"
        private const val TYPE_HEIGHT = "type_height.json"
        private const val TYPE_INCOME = "type_income.json"
        private const val TYPE_DISABILITY = "type_disability.json"
        private const val TYPE_DRINK = "type_drink.json"
        private const val TYPE_MATCH_DRINK = "type_match_drink.json"
        private const val TYPE_MATCH_SMOKE = "type_match_smoke.json"
        private const val TYPE_OCCUPATION = "type_occupation.json"
        private const val TYPE_SMOKE = "type_smoke.json"
        private const val TYPE_POSITIVE_SINCE = "type_positive_since.json"
        private const val TYPE_RELATIONSHIP = "type_relationship.json"
        private const val TYPE_RELATION = "type_relation.json"
        private const val TYPE_MARITAL = "type_marital.json"
        private const val TYPE_BUSINESS_STORY = "type_business_story.json"
        private const val TYPE_RELIGION = "type_religion.json"
        private const val TYPE_WANT_CHILDREN = "type_want_children.json"
        private const val TYPE_SEARCH_ODER = "type_search_order.json"
        private const val TYPE_MSG_IMAGE_REPORT = "type_msg_image_report.json"
        private const val TYPE_LANGUAGE = "type_language.json"
        private const val TYPE_SIGN = "type_sign.json"
        private const val TYPE_MUSIC = "type_music.json"
        private const val TYPE_PERSONALITY = "type_personality.json"
        private const val TYPE_INTEREST = "type_interest.json"
        private const val TYPE_POLITICAL = "type_political.json"
        private const val TYPE_PERFECT_DATE_CATEGORY = "type_perfect_date_category.json"
        private const val TYPE_NET_WORTH = "type_net_worth.json"
        private const val TYPE_PETS = "type_pets.json"
        private const val TYPE_HIDDEN_LIVENESS_STATE_ID = "type_hidden_liveness_state_id.json"
        private const val TYPE_HIDDEN_LIVENESS_STATE_NAME = "type_hidden_liveness_state_name.json"
        private const val TYPE_CHAT_ROOM_OFFLINE = "chatroom_offline.json"
        private const val TYPE_FEEDBACK = "type_feedback.json"
        private const val TYPE_DELETE_ACCOUNT_REASON = "type_delete_account_reason.json"
        private const val TYPE_HASH_TAG = "type_hashtags.json"
        private const val TYPE_BI_PRIVACY_GENDER = "type_bi_privacy_gender.json"
        private const val TYPE_HASH_TAG_REPLACE_MAP = "type_hashtag_replaceMap.json"
        private const val TYPE_COMPANION_COVER = "companion_cover.json"

        /**
         * lazy delays construction, and with it the init read from SharedPreferences, until first
         * access; the JvmName annotation gives Java callers a getter called instance next to
         * getInstance().
         */
        @get:JvmName("instance")
        val instance: TypeConfig by lazy { TypeConfig() }
        fun getInstance() = instance
    }

    // Drops the entry with key 2048 when the bc gender set is enabled
    var typeGender: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_GENDER)
            // getField can hand back the cached list, so removeIf edits that cached list in place;
            // on later reads it finds nothing left to remove.
            if (boolean(R.bool.is_bc_genders)) {
                val list = field.data
                list.removeIf { it.key == 2048L }
                field.data = list
            }
            return field
        }

    /**
     * Like most getters below, this runs getField on every read, which returns the cached field
     * unless it is empty or the server list for this asset has changed.
     */
    var typeRelocationType: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_RELOCATION_TYPE)
            return field
        }

    var typeSexuality: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_SEXUALITY)
            return field
        }

    var typeRelationshipStatus: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_RELATIONSHIP_STATUS)
            return field
        }

    // Drops the entry with key 2048 when the bc gender set is enabled
    var typeMatchGender: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_MATCH_GENDER)
            if (boolean(R.bool.is_bc_genders)) {
                val list = field.data
                list.removeIf { it.key == 2048L }
                field.data = list
            }
            return field
        }

    var typeSmoke: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_SMOKE)
            return field
        }

    var typeBody: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_BODY)
            // removeAskMe runs on every read after getField, so its output becomes the cached
            // field that the next read compares against the server list.
            field = UserHelper.removeAskMe(field)
            return field
        }

    var typeDistance: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_DISTANCE)
            field = UserHelper.optDistance(field)
            // 最远距离
            val keyList = field.data.map { it.key }
            // Appends key 8 only when it is absent, so repeated reads of the cached list never add
            // it twice; optDistance has already run, so this check sees its output. Example: keys
            // [1, 2, 4] become [1, 2, 4, 8], and a list that already holds 8 is left as it is.
            if (keyList.none { it == 8L }) {
                val list = field.data
                list.add(
                    TypeEntity(
                        8L,
                        "Within this country"
                    )
                )
                field.data = list
            }
            return field
        }

    var typeDistanceSparkIsEmpty: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_DISTANCE_SPARK_IS_EMPTY)
            return field
        }

    var typeFilterDistance: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_FILTER_DISTANCE)
            return field
        }

    var typeEducation: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_EDUCATION)
            return field
        }

    var typeEthnicity: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_ETHNICITY)
            return field
        }

    var typeEye: TypeEntityList = TypeEntityList()
        get() {
            field = UserHelper.removeAskMe(getField(field, TYPE_EYE))
            return field
        }

    var typeReceivedHpv: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_RECEIVED_HPV)
            return field
        }

    var typeHair: TypeEntityList = TypeEntityList()
        get() {
            field = UserHelper.removeAskMe(getField(field, TYPE_HAIR))
            return field
        }

    var typeHaveChildren: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_HAVE_CHILDREN)
            return field
        }

    var typeHeight: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_HEIGHT)
            // Numbers the heights by position on every read, starting at 45: the first entry gets
            // 45 and the third gets 47. The value is overwritten each time, so reordering the
            // asset or server height list shifts every customHeightKey.
            field.data.forEachIndexed { index, typeEntity ->
                typeEntity.customHeightKey = index + 45
            }
            return field
        }

    var typeIncome: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_INCOME)
            return field
        }

    var typeDisability: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_DISABILITY)
            return field
        }

    // Copy of the disability list with abbreviated labels
    var typeDisabilityAbbr: TypeEntityList = TypeEntityList()
        get() {
            // Rebuilt on every read from a fresh copy made by getNew, so the abbreviated labels
            // never reach the entities cached in typeDisability.
            val list = typeDisability.data.getNew()
            list.forEach {
                it.disabilityAbbr()
            }
            // Keeps the source list's isBinary flag; the field only holds the latest copy and is
            // replaced on each read.
            field = TypeEntityList(typeDisability.isBinary, list.toMutableList())
            return field
        }

    var typeDrink: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_DRINK)
            return field
        }

    var typeMatchDrink: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_MATCH_DRINK)
            return field
        }

    var typeMatchSmoke: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_MATCH_SMOKE)
            return field
        }

    var typeOccupation: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_OCCUPATION)
            return field
        }

    var typeRelationship: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_RELATIONSHIP)
            return field
        }

    var typeRelation: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_RELATION)
            return field
        }

    var typeMarital: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_MARITAL)
            return field
        }

    var typeBusinessStory: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_BUSINESS_STORY)
            return field
        }

    var typeReligion: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_RELIGION)
            return field
        }

    var typeWantChildren: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_WANT_CHILDREN)
            return field
        }

    var typeFeedback: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_FEEDBACK)
            return field
        }

    var typeSearchOrder: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_SEARCH_ODER)
            return field
        }

    var typeMsgImageReport: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_MSG_IMAGE_REPORT)
            return field
        }

    var typeLanguage: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_LANGUAGE)
            return field
        }

    var typeSign: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_SIGN)
            field = UserHelper.removeAskMe(field)
            return field
        }

    var typeMusic: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_MUSIC)
            return field
        }

    var typePersonality: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_PERSONALITY)
            return field
        }

    /**
     * Loads the same personality asset and server list as typePersonality through getField, but
     * keeps its own cached field; typeInterestShort does the same for interests.
     */
    var typePersonalityShort: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_PERSONALITY)
            return field
        }

    var typeInterest: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_INTEREST)
            return field
        }

    var typeInterestShort: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_INTEREST)
            return field
        }

    var typePolitical: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_POLITICAL)
            return field
        }

    var typePets: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_PETS)
            return field
        }

    /**
     * Unlike the TypeEntityList getters, this goes through getFirstDateData, which prefers the
     * server's perfectDataCategory and falls back to the first-date asset.
     */
    var typeFirstDateIdea: List<PerfectDataCategoryEntity> = ArrayList()
        get() {
            field = getFirstDateData(field)
            return field
        }

    var typeNetWorth: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_NET_WORTH)
            field = UserHelper.removeAskMe(field)
            return field
        }

    var typePositiveSince: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_POSITIVE_SINCE)
            return field
        }

    val hiddenLivenessId: List<String>
        get() {
            // Parses the asset on every read. The return inside apply then leaves the getter with
            // the server's hiddenLivenessStateIds whenever they are non-null, so the asset list is
            // returned only when the server config or its list is null; an empty server list still
            // wins.
            return JsonUtil.fromJson<List<String>>(
                getAssetsString(TYPE_HIDDEN_LIVENESS_STATE_ID), object : TypeToken<List<String>>() {}.type
            ).apply {
                serverTypeConfig?.hiddenLivenessStateIds?.let { list ->
                    return list
                }
            }
        }

    val hiddenLivenessName: List<String>
        get() {
            // Same pattern as hiddenLivenessId, using hiddenLivenessStateNames and the name asset.
            return JsonUtil.fromJson<List<String>>(
                getAssetsString(TYPE_HIDDEN_LIVENESS_STATE_NAME), object : TypeToken<List<String>>() {}.type
            ).apply {
                serverTypeConfig?.hiddenLivenessStateNames?.let { list ->
                    return list
                }
            }
        }

    var typeFavoriteThings: List<TypeLevelEntity> = ArrayList()
        get() {
            // Has no asset fallback: with no server config, or a null favoriteThings, the result
            // is an empty list.
            field = serverTypeConfig?.favoriteThings ?: ArrayList()
            return field
        }

    var typeChatRoomOnLineStatus: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_CHAT_ROOM_OFFLINE)
            return field
        }
    var typeDeleteAccountReason: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_DELETE_ACCOUNT_REASON)
            return field
        }

    var typeHashTag: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_HASH_TAG)
            return field
        }

    var typeBiPrivacyGender: TypeEntityList = TypeEntityList()
        get() {
            field = getField(field, TYPE_BI_PRIVACY_GENDER)
            return field
        }


    var hashtagReplaceMap: Map<String, String> = emptyMap()
        get() {
            // A non-empty map is cached and returned as it is, even after updateTypeConfig swaps
            // in a new server config. The server's map is used when non-empty, otherwise the asset
            // map is parsed; if both are empty, the asset is parsed again on each read.
            if (field.isEmpty()) {
                field = if (serverTypeConfig?.hashtagReplaceMap?.isNotEmpty() == true) {
                    serverTypeConfig?.hashtagReplaceMap ?: emptyMap()
                } else {
                    val type = object : TypeToken<Map<String, String>>() {}.type
                    JsonUtil.fromJson<Map<String, String>>(
                        getAssetsString(TYPE_HASH_TAG_REPLACE_MAP),
                        type
                    )
                }
            }
            return field
        }

    var typeCompanionCover: TypeEntityList = TypeEntityList()
        get() {
            // TYPE_COMPANION_COVER has no branch in isNewData, so once filled this list is not
            // reloaded when the server backgrounds change.
            field = getField(field, TYPE_COMPANION_COVER)
            return field
        }

    private var serverTypeConfig: ServerTypeConfig? = null

    /**
     * Runs once, when the lazy instance is first built, so lists read before any updateTypeConfig
     * call already reflect the last stored server config. A stored string that fails to parse is
     * logged and leaves serverTypeConfig null, so the lists fall back to their assets.
     */
    init {
        var typeConfig = SharedPreferenceUtil.get("key_server_config", "")
        if (typeConfig.isNotEmpty()) {
            try {
                serverTypeConfig = JsonUtil.fromJson(typeConfig, ServerTypeConfig::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        hashtagReplaceMap = emptyMap()
    }

    private fun getFirstDateData(oldList: List<PerfectDataCategoryEntity>): List<PerfectDataCategoryEntity> {
        // Returns the cached list only when it is non-empty and equal to the server's
        // perfectDataCategory. Otherwise the server list is used if non-empty, else the asset is
        // parsed. With no server list, a non-empty cache never equals null, so the asset is parsed
        // again on every read.
        if (oldList.isNotEmpty() && oldList == serverTypeConfig?.perfectDataCategory) return oldList
        var newList = serverTypeConfig?.perfectDataCategory ?: ArrayList()
        return if (newList.isEmpty())
            JsonUtil.fromJson<List<PerfectDataCategoryEntity>>(
                getAssetsString(TYPE_PERFECT_DATE_CATEGORY), object : TypeToken<List<PerfectDataCategoryEntity>>() {}.type
            ) ?: ArrayList()
        else newList
    }

    /**
     * Reads a bundled asset as text and adds '\n' after each line. TYPE_MATCH_GENDER is redirected
     * to the gender asset, and readFromSp then substitutes the server's matchGender. An exception
     * while opening or reading propagates to the calling getter.
     */
    private fun getAssetsString(fileName: String): String {
        var name = fileName
        if (fileName == TYPE_MATCH_GENDER) name = TYPE_GENDER
        val assets = BaseApplication.gContext.assets
        val target = assets.open(name)
        val inputStreamReader = InputStreamReader(target)
        val JSON_PATH = BufferedReader(inputStreamReader)
        val builder = StringBuilder()
        JSON_PATH.forEachLine { builder.append(it).append('\n') }
        target.close()
        inputStreamReader.close()
        JSON_PATH.close()
        return builder.toString()
    }

    /**
     * Reports whether the server config holds a list for fileName that differs from the cached
     * data; with no server config it returns false. Files missing from the when fall to else,
     * which compares oldList.data with itself, so those lists are never reloaded once filled.
     * Example: TYPE_HASH_TAG is absent here, so hashtags taken from the server on first load stay
     * cached for the singleton's lifetime.
     */
    private fun isNewData(fileName: String, oldList: TypeEntityList): Boolean {
        return serverTypeConfig?.run {
            val newList = when (fileName) {
                TYPE_DRINK -> drink
                TYPE_DISABILITY -> disability
                TYPE_GENDER -> gender
                TYPE_INTEREST -> hobby
                TYPE_RELATIONSHIP -> relationShip
                TYPE_SMOKE -> smoke
                TYPE_CHAT_ROOM_OFFLINE -> chatRoomOnlineStatus
                TYPE_HAIR -> hair
                TYPE_POSITIVE_SINCE -> positiveSince
                TYPE_MUSIC -> favoriteMusic
                TYPE_EYE -> eyes
                TYPE_OCCUPATION -> occupation
                TYPE_ETHNICITY -> ethnicity
                TYPE_DISTANCE -> distance
                TYPE_LANGUAGE -> language
                TYPE_INCOME -> income
                TYPE_SIGN -> sign
                TYPE_WANT_CHILDREN -> wantChildren
                TYPE_BODY -> body
                TYPE_EDUCATION -> education
                TYPE_MATCH_GENDER -> matchGender
                TYPE_HEIGHT -> height
                TYPE_MARITAL -> marital
                TYPE_RELATION -> relation
                TYPE_PERSONALITY -> personality
                TYPE_RELIGION -> religion
                TYPE_HAVE_CHILDREN -> haveChildren
                TYPE_NET_WORTH -> netWorth
                TYPE_PETS -> pet
                TYPE_SEXUALITY -> sexualities
                else -> oldList.data
            }
            oldList.data != newList
        } ?: false
    }

    /**
     * Returns the cached list unless it is empty or isNewData reports changed server data;
     * otherwise it parses the asset into a new TypeEntityList and passes it through readFromSp.
     * The non-null assertion throws if the asset parses to null.
     */
    private fun getField(oldList: TypeEntityList, fileName: String): TypeEntityList {
        if (oldList.data.isNotEmpty() && !isNewData(fileName, oldList)) return oldList
        var list = JsonUtil.fromJson(getAssetsString(fileName), TypeEntityList::class.java)!!
        list = readFromSp(list, fileName)
        return list
    }

    /**
     * Fetches the profile options through RxUtil.ioMain. On success the whole config and its
     * income list are stored under separate keys before serverTypeConfig is replaced, so later
     * getter calls reload any list whose server data changed. Only the success path touches stored
     * or in-memory config.
     */
    @SuppressLint("CheckResult")
    fun updateTypeConfig() {
        ApiService.api
            .getProfileOption()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                SharedPreferenceUtil.put("key_server_config", JsonUtil.toJson(it))
                SharedPreferenceUtil.put("key_income_config", JsonUtil.toJson(it.income))
                serverTypeConfig = it
            }))
    }

    /**
     * Does the same storage and replacement as the network variant, synchronously, with a config
     * the caller already holds.
     */
    fun updateTypeConfig(typeConfig: ServerTypeConfig) {
        SharedPreferenceUtil.put("key_server_config", JsonUtil.toJson(typeConfig))
        SharedPreferenceUtil.put("key_income_config", JsonUtil.toJson(typeConfig.income))
        serverTypeConfig = typeConfig
    }

    /**
     * Stores the fetched blog tags as JSON under key_blog_tag_list; nothing in this class reads
     * that key back.
     */
    @SuppressLint("CheckResult")
    fun updateBlogTags() {
        ApiService.api
            .getBlogTags()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                SharedPreferenceUtil.put("key_blog_tag_list", JsonUtil.toJson(it))
            }, onComplete = {}))
    }

    /**
     * When a server config exists and its list for fileName is non-empty, that list replaces the
     * asset entries; otherwise the asset data stays. With no server config the list is flagged
     * isLocal, and only the gender asset gets its labels passed through genderToSingular. Files
     * with no branch here, such as the distance-spark or filter-distance lists, keep their asset
     * data.
     */
    private fun readFromSp(typeList: TypeEntityList, fileName: String): TypeEntityList {
        var newList: List<TypeEntity> = emptyList()
        if (serverTypeConfig != null) {
            newList = when (fileName) {
                TYPE_DRINK -> validList(serverTypeConfig!!.drink)
                TYPE_DISABILITY -> validList(serverTypeConfig!!.disability)
                TYPE_GENDER -> {
                    val gender = validList(serverTypeConfig!!.gender)
                    gender.forEach { it.value = it.value.genderToSingular() }
                    gender
                }

                TYPE_INTEREST -> validList(serverTypeConfig!!.hobby)
                TYPE_HASH_TAG -> validList(serverTypeConfig!!.hashtags)
                TYPE_COMPANION_COVER -> {
                    getCompanionCoverList(typeList.data, serverTypeConfig!!.funEventBackground)
                }

                TYPE_RELATIONSHIP -> validList(serverTypeConfig!!.relationShip)
                TYPE_SMOKE -> validList(serverTypeConfig!!.smoke)
                TYPE_CHAT_ROOM_OFFLINE -> validList(serverTypeConfig!!.chatRoomOnlineStatus)
                TYPE_HAIR -> validList(serverTypeConfig!!.hair)
                TYPE_POSITIVE_SINCE -> validList(serverTypeConfig!!.positiveSince)
                TYPE_MUSIC -> validList(serverTypeConfig!!.favoriteMusic)
                TYPE_EYE -> validList(serverTypeConfig!!.eyes)
                TYPE_OCCUPATION -> validList(serverTypeConfig!!.occupation)
                TYPE_ETHNICITY -> validList(serverTypeConfig!!.ethnicity)
                TYPE_DISTANCE -> validList(serverTypeConfig!!.distance)
                TYPE_LANGUAGE -> validList(serverTypeConfig!!.language)
                TYPE_INCOME -> validList(serverTypeConfig!!.income)
                TYPE_SIGN -> validList(serverTypeConfig!!.sign)
                TYPE_WANT_CHILDREN -> validList(serverTypeConfig!!.wantChildren)
                TYPE_BODY -> validList(serverTypeConfig!!.body)
                TYPE_EDUCATION -> validList(serverTypeConfig!!.education)
                TYPE_MATCH_GENDER -> {
                    // When the server's matchGender is empty, the gender list is taken by parsing
                    // the config stored under key_server_config again, and its labels then pass
                    // through genderDeleteSugar rather than genderToSingular.
                    val gender = validList(serverTypeConfig!!.matchGender.ifEmpty {
                        JsonUtil.fromJson(SharedPreferenceUtil.get("key_server_config", ""), ServerTypeConfig::class.java).gender
                    })
                    gender.forEach {
                        it.value = genderDeleteSugar(it.value)
                    }
                    gender
                }

                TYPE_HEIGHT -> validList(serverTypeConfig!!.height)
                TYPE_MARITAL -> validList(serverTypeConfig!!.marital)
                TYPE_RELATION -> validList(serverTypeConfig!!.relation)
                TYPE_PERSONALITY -> validList(serverTypeConfig!!.personality)
                TYPE_RELIGION -> validList(serverTypeConfig!!.religion)
                TYPE_HAVE_CHILDREN -> validList(serverTypeConfig!!.haveChildren)
                TYPE_NET_WORTH -> validList(serverTypeConfig!!.netWorth)
                TYPE_PETS -> validList(serverTypeConfig!!.pet)
                else -> emptyList()
            }
        } else {
            typeList.isLocal = true
            if (fileName == TYPE_GENDER) {
                newList = typeList.data
                newList.forEach { it.value = it.value.genderToSingular() }
            }
        }
        // An empty result, from an empty server list or an unmapped file, keeps the asset entries.
        // toMutableList makes a separate list, so removals and additions in the getters don't
        // reach the server config's list, though the entities themselves are shared.
        if (newList.isNotEmpty()) typeList.data = newList.toMutableList()
        return typeList
    }

    /**
     * Overwrites each asset entry's value in place, by index, with the non-empty background
     * strings, but only when their count equals the number of entries; otherwise the asset values
     * stay. Example: three entries and backgrounds ["a", "", "b", "c"] filter to three strings, so
     * the entries get "a", "b" and "c"; with ["a", "b"] nothing changes.
     */
    private fun getCompanionCoverList(typeList: List<TypeEntity>, bgList: List<String>): List<TypeEntity> {
        bgList.filter {
            it.isNotEmpty()
        }.apply {
            if (size == typeList.size) {
                typeList.forEachIndexed { index, typeEntity ->
                    typeEntity.value = this[index]
                }
            }
        }
        return typeList
    }

    /**
     * Swaps the two combined gender labels for plain "Woman" and "Man"; other labels pass through
     * unchanged.
     */
    private fun genderDeleteSugar(gender: String): String {
        return gender
            .replace("Female / Sugar Baby", "Woman")
            .replace("Male / Sugar Daddy", "Man")
    }

    // 新建新的数据以免修改已有list中的数据
    private fun List<TypeEntity>.getNew(): List<TypeEntity> {
        // Only key, value, needGold and enableItem are carried into the new entities.
        val list = mutableListOf<TypeEntity>()
        forEach {
            list.add(TypeEntity(it.key, it.value, it.needGold, it.enableItem))
        }
        return list
    }

    // 统一缩写的显示
    private fun TypeEntity.disabilityAbbr() {
        // Each listed key gets a fixed short label and keys not listed keep their label; each key
        // matches at most one check, so the order of the checks does not matter.
        if (this.key == 16L) {
            this.value = "HSV-1 (O)"
        }
        if (this.key == 32768L) {
            this.value = "HSV-1 (G)"
        }
        if (this.key == 131072L) {
            this.value = "HSV-2 (O)"
        }
        if (this.key == 32L) {
            this.value = "HSV-2 (G)"
        }
        if (this.key == 16384L) {
            this.value = "Herpes"
        }
        if (this.key == 64L) {
            this.value = "HPV"
        }
        if (this.key == 128L) {
            this.value = "HIV"
        }
    }

    /**
     * Comes only from the server config: empty when none is loaded or it has no topic backgrounds.
     */
    fun getTopicBackground(): List<TopicCoverEntity> {
        return serverTypeConfig?.topicBackground ?: emptyList()
    }

    /**
     * Returns whatever is loaded now. An empty result also starts the network updateTypeConfig,
     * whose data shows only on a later call because the refresh completes asynchronously.
     */
    fun getPremiumWink(): List<PremiumWinkIconEntity> {
        val premiumWinkInfo = serverTypeConfig?.premiumWinkInfo ?: emptyList()
        if (premiumWinkInfo.isEmpty()) updateTypeConfig()
        return premiumWinkInfo
    }

    /**
     * Returns its input unchanged, so every server list reaches readFromSp as it is.
     */
    private fun validList(list: List<TypeEntity>): List<TypeEntity> {
        return list
    }
}

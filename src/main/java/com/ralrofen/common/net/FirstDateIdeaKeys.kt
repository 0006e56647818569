package com.ralrofen.common.net

/**
 * Keys in the firstDate group covering location ids, category, place and text, plus an id for an
 * existing entry.
 */
object FirstDateIdeaKeys {

    const val COUNTRY_ID = "firstDate[countryId]"
    const val STATE_ID = "firstDate[stateId]"
    const val CITY_ID = "firstDate[cityId]"
    const val CATEGORY_ID = "firstDate[categoryId]"
    const val PLACE = "firstDate[place]"
    const val CONTENT = "firstDate[content]"

    const val ID = "firstDate[id]"

    /**
     * The key is plural (attachIds) though the constant name is singular, as with videoIds.
     */
    const val ATTACH_ID = "firstDate[attachIds]"

    const val VIDEO_ID = "firstDate[videoIds]"
}

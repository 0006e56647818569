/*
 * Supplies premium wink icon entries together with their Lottie animation URLs. A built-in JSON
 * list is parsed once into a cached list, and each entry's lottieUrl is then filled in from its
 * name. Lookups use the list from TypeConfig and fall back to the cached list only when that list
 * is empty. An entry matches by id or by case-insensitive name, and the matched entry's lottieUrl
 * is rewritten in place. A fixed map from id strings to icon names is also exposed.
 */
package com.ralrofen.common.helper

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.libs.utils.json.JsonUtil

class PremiumWinkLottieHelper {

    companion object {

        /**
         * Parsed from DEF_INFO only on first access and then kept. The entries are mutable, so
         * later URL changes stay on them.
         */
        val localPremiumWinkLottieList: List<PremiumWinkIconEntity> by lazy {
            JsonUtil.fromJson(DEF_INFO, Array<PremiumWinkIconEntity>::class.java)
                .toMutableList()
                .also { convertLottieUrl(it) }
        }


        /**
         * 把本地的 URL 替换为新的 .lottie 格式
         */
        fun convertLottieUrl(src: List<PremiumWinkIconEntity>): List<PremiumWinkIconEntity> {
            // Mutates each entry in place and returns the same list, so the input and the result
            // share their entries. An empty list comes back unchanged.
            src.forEach {
                it.lottieUrl = "https://cdn.example/de4/common/premiumWink/animations/${it.name}.lottie"
            }
            return src
        }

        /**
         * @param name winkIconName
         * @param id winkIconId
         */
        fun getPremiumWinkEntityFromXInfo(
            name: String,
            id: String? = null
        ): PremiumWinkIconEntity? {
            val r = TypeConfig.instance.getPremiumWink()
            // An empty config list selects the built-in list. A non-empty one is used alone, and
            // the two lists are never merged.
            return (r.ifEmpty {
                localPremiumWinkLottieList
            }).firstOrNull {
                // A null id never equals an entry's non-null id, so only the name decides in that
                // case. For example, name "Hello" matches the entry named "hello".
                id == it.id || name.lowercase() == it.name.lowercase()
            }?.apply {
                // Built from the name argument, not the entry's own name, so "Hello" yields
                // .../Hello.lottie. The change stays on the returned object.
                lottieUrl = "https://cdn.example/de4/common/premiumWink/animations/${name}.lottie"
            }
        }

        /**
         * Builds a new map of id strings to icon names on every call.
         */
        fun needAdjustWinkRoundMap(): Map<String, String> {
            return mapOf(
                "2" to "hello",
                "4" to "fingerHeart",
                "7" to "heart",
                "9" to "goodMorning",
                "11" to "kissMe",
                "12" to "attractive"
            )
        }

        /**
         * The entries carry no lottieUrl key; convertLottieUrl adds it after parsing.
         */
        private const val DEF_INFO = """
            [
    {
      "displayName": "Coffee",
      "id": 1,
      "name": "winkCoffee",
      "url": "https://cdn.example/de4/common/premiumWink/displayDrawing/winkCoffee.webp"
    },
    {
      "displayName": "Hello",
      "id": 2,
      "name": "hello",
      "url": "https://cdn.example/de4/common/premiumWink/displayDrawing/hello.webp"
    },
    {
      "displayName": "Chocolate",
      "id": 3,
      "name": "chocolate",
      "url": "https://cdn.example/de4/common/premiumWink/displayDrawing/chocolate.webp"
    },
    {
      "displayName": "Hug",
      "id": 4,
      "name": "hug",
      "url": "https://cdn.example/de4/common/premiumWink/displayDrawing/hug.webp"
    },
    {
      "displayName": "Love",
      "id": 5,
      "name": "fingerHeart",
      "url": "https://cdn.example/de4/common/premiumWink/displayDrawing/fingerHeart.webp"
    },
    {
      "displayName": "Miss You",
      "id": 6,
      "name": "missYou",
      "url": "https://cdn.example/de4/common/premiumWink/displayDrawing/missYou.webp"
    },
    {
      "displayName": "Heart",
      "id": 7,
      "name": "heart",
      "url": "https://cdn.example/de4/common/premiumWink/displayDrawing/heart.webp"
    },
    {
      "displayName": "Rose",
      "id": 8,
      "name": "newRose",
      "url": "https://cdn.example/de4/common/premiumWink/displayDrawing/newRose.webp"
    },
    {
      "displayName": "Good morning",
      "id": 9,
      "name": "goodMorning",
      "url": "https://cdn.example/de4/common/premiumWink/displayDrawing/goodMorning.webp"
    },
    {
      "displayName": "Greeting",
      "id": 10,
      "name": "normalGreeting",
      "url": "https://cdn.example/de4/common/premiumWink/displayDrawing/normalGreeting.webp"
    },
    {
      "displayName": "Kiss",
      "id": 11,
      "name": "kissMe",
      "url": "https://cdn.example/de4/common/premiumWink/displayDrawing/kissMe.webp"
    },
    {
      "displayName": "Attractive",
      "id": 12,
      "name": "attractive",
      "url": "https://cdn.example/de4/common/premiumWink/displayDrawing/attractive.webp"
    }
  ]
        """
    }
}

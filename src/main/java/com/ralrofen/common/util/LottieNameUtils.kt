/*
 * Names of Lottie animation JSON files, kept as shared string constants so callers use the same
 * names.
 */
package com.ralrofen.common.util

object LottieNameUtils {
  val EMPTY_MATCH = "empty_match.json"

  val EMPTY_BLOCKED = "empty_blocked.json"

  val EMPTY_CHAT = "empty_chat.json"

  val EMPTY_EYE = "empty_eye.json"

  val EMPTY_HIDDEN = "empty_hidden.json"

  val EMPTY_LIKE = "empty_like.json"

  val EMPTY_PHOTOS = "empty_photos.json"

  val EMPTY_PREMIUM = "empty_premium.json"
}

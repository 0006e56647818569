/*
 * Holds the notification screen route, whose capitalised segment must match exactly.
 */
package com.ralrofen.common.router

object CompNotification {
  object Notification {
    const val PATH = "/Notification/notification"
  }

}

/*
 * Marker event with no fields; only its type carries any meaning.
 */
package com.ralrofen.common.event

class AddBlogSettingEvent

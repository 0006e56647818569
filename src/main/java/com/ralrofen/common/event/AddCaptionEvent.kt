/*
 * Carries a single caption string, which stays mutable on the instance.
 */
package com.ralrofen.common.event

class AddCaptionEvent(var caption: String)

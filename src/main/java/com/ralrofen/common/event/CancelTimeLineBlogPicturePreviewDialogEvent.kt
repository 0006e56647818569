/*
 * Immutable holder of one timeLineBlogId string; a plain class, so equality is by reference.
 */
package com.ralrofen.common.event

class CancelTimeLineBlogPicturePreviewDialogEvent(val timeLineBlogId: String)

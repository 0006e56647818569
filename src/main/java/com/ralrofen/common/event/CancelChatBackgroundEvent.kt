/*
 * Property-less plain class; equality is by reference, not by content.
 */
package com.ralrofen.common.event

class CancelChatBackgroundEvent

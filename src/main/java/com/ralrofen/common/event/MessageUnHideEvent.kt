/*
 * Field-less class with an empty body, so instances compare only by reference.
 */
package com.ralrofen.common.event

class MessageUnHideEvent {
}

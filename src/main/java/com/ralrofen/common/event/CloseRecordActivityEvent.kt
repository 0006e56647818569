/*
 * Declares an empty class with no fields, so only its type can carry meaning.
 */
package com.ralrofen.common.event

class CloseRecordActivityEvent

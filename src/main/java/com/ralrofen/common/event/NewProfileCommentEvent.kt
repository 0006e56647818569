/*
 * Marker class with no fields; only its type carries meaning, and equality is by identity.
 */
package com.ralrofen.common.event

class NewProfileCommentEvent

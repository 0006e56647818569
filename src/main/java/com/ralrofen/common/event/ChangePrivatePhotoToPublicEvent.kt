/*
 * Property-less class whose equality falls back to object identity.
 */
package com.ralrofen.common.event

class ChangePrivatePhotoToPublicEvent

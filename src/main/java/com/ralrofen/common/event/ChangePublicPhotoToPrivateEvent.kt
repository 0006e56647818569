/*
 * Holds nothing beyond its type; constructed with an empty parameter list.
 */
package com.ralrofen.common.event

class ChangePublicPhotoToPrivateEvent

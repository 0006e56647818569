/*
 * Empty marker-style class; receivers can match on its type and nothing else.
 */
package com.ralrofen.common.event

class ChangeAlbumOrderEvent

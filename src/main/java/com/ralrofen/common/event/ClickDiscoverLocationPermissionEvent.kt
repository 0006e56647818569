/*
 * Empty class with no state; its type is the only thing it carries.
 */
package com.ralrofen.common.event

class ClickDiscoverLocationPermissionEvent

package com.ralrofen.common.event

/**
 * A photo taken with the ID camera, at [path].
 */
class Camera4VerifyIdEvent(var path: String)

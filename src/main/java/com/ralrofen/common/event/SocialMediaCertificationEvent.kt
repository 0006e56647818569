package com.ralrofen.common.event

/**
 * A marker class with no fields or body, so only its type tells instances apart from other events.
 */
class SocialMediaCertificationEvent

package com.ralrofen.libs.utils.json

/** A field that JsonUtil leaves out of its JSON, both ways. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class GsonIgnore

/*
 * Pairs a parent TypeEntity with its child entries, both empty by default.
 */
package com.ralrofen.common.data.config

data class TypeLevelEntity(val parent: TypeEntity = TypeEntity(), val child: MutableList<TypeEntity> = mutableListOf())

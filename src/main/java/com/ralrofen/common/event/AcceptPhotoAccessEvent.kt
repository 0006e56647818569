/*
 * Carries an accepted photo-access entry and a user id; item defaults to empty.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ManagePhotoUserEntity

class AcceptPhotoAccessEvent(var item: ManagePhotoUserEntity = ManagePhotoUserEntity(), var userId: String)

/*
 * Checks how MediaPicker results travel through the MediaPickerHelper singleton to a caller whose
 * lifecycle the test sets by hand. While the owner is RESUMED, a result set on the helper reaches
 * onResult. Once the owner is DESTROYED, the same call leaves the callback untouched.
 */
package com.ralrofen.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.ralrofen.common.picker.MediaPicker
import com.ralrofen.common.picker.MediaPickerHelper
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.gallery.entity.AssetEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Pick photos: what the gallery hands to MediaPickerHelper reaches the caller's onResult,
 * and nothing does once the caller's screen is gone.
 */
@RunWith(RobolectricTestRunner::class)
class GalleryPickTest {
    /**
     * A bare LifecycleOwner with no activity behind it, so the test moves its state directly.
     */
    private class Screen : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }

    @Test
    fun pickedPhotosReachTheCallerUntilItsScreenCloses() {
        val app = RuntimeEnvironment.getApplication() as BaseApplication
        // Made RESUMED before MediaPicker.with, so the picker is registered against a live owner.
        val screen = Screen().apply { registry.currentState = Lifecycle.State.RESUMED }
        val photo = AssetEntity(7, "/sdcard/a.jpg", 0, 0, 800, 800, 1, "a.jpg", 0, 0)
        var picked: List<AssetEntity>? = null
        // One asset against a limit of 2, so the selection stays within the maximum.
        MediaPicker.with(app, screen).byChoosePhoto().setMaxSelect(2).onResult { picked = it }

        MediaPickerHelper.getInstance().setMediaChooseResult(listOf(photo))
        assertEquals(listOf("/sdcard/a.jpg"), picked!!.map { it.path })

        // Cleared so the assertNull below passes only if the second result is not delivered.
        picked = null
        // LifecycleRegistry steps through the pause, stop and destroy events on the way to
        // DESTROYED.
        screen.registry.currentState = Lifecycle.State.DESTROYED
        MediaPickerHelper.getInstance().setMediaChooseResult(listOf(photo))
        assertNull(picked)
    }
}

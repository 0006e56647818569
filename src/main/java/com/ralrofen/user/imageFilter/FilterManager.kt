/*
 * Builds the fixed list of photo filter choices, maps the numeric filter codes 100 to 104 to
 * GPUImage filter classes, and gives each choice a preview drawable chosen by the current user's
 * gender. All of this happens once, in the constructor, and the shared instance is created lazily
 * on first access. Because of that, the preview set reflects the gender of whoever was logged in
 * at that moment. Callers read the choices through allFilter and look up a filter class by
 * filterType through filerClass.
 */
package com.ralrofen.user.imageFilter

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import com.ralrofen.user.R

import jp.co.cyberagent.android.gpuimage.filter.GPUImageCGAColorspaceFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter as ContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter as CrosshatchFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter as KuwaharaFilter

class FilterManager {
    /**
     * The list order is the display order, and it must line up index for index with the cover list
     * in initFilterImage.
     */
    private val filterList = arrayListOf<PhotoFilterEntity>()
    /**
     * A LinkedHashMap keeps insertion order. Only codes 100 to 104 are present, so looking up
     * filterType 0, 5 or 1 returns null.
     */
    private val filterClass = linkedMapOf<Int,Class<out GPUImageFilter>>()

    /**
     * initFilterImage must run after initFilter, because it walks filterList; called first, it
     * would find an empty list and assign no pictures.
     */
    init {
        initFilter()
        initFilterClass()
        initFilterImage()
    }

    /**
     * Returns the same backing list, not a copy. Its entities have var fields, so any change a
     * caller makes is seen by every other caller.
     */
    val allFilter:List<PhotoFilterEntity>
    get() = filterList

    val filerClass:Map<Int,Class<out GPUImageFilter>>
    get() = filterClass

    private fun initFilter(){
        filterList.add(PhotoFilterEntity(type = 0, filterType = 0, name = "Original"))
        filterList.add(PhotoFilterEntity(type = 1, filterType = 5, name = "Style 1"))
        filterList.add(PhotoFilterEntity(type = 1, filterType = 1, name = "Style 2"))

        filterList.add(PhotoFilterEntity(type = 2, filterType = 100, name = "Style 3"))
        filterList.add(PhotoFilterEntity(type = 2, filterType = 101, name = "Style 4"))
        filterList.add(PhotoFilterEntity(type = 2, filterType = 102, name = "Style 5"))
        filterList.add(PhotoFilterEntity(type = 2, filterType = 103, name = "Style 6"))
        filterList.add(PhotoFilterEntity(type = 2, filterType = 104, name = "Style 7"))
    }

    private fun initFilterClass(){
        filterClass[100] = KuwaharaFilter::class.java
        filterClass[101] = GPUImageCGAColorspaceFilter::class.java
        filterClass[102] = GPUImageSketchFilter::class.java
                filterClass[103] = CrosshatchFilter::class.java
        filterClass[104] = ContrastFilter::class.java
    }

    private fun initFilterImage(){
        // With no logged-in user, the gender falls back to 0, and TypeConfig decides which cover
        // set that selects.
        val gender = UserManager.instance.getUser()?.gender ?: 0
        val realCover = if (TypeConfig.instance.isFemale(gender) || TypeConfig.instance.isCouple(gender)){
            arrayListOf(
                R.drawable.image_original_women,
                R.drawable.image_filter1_women,
                R.drawable.image_filter2_women,
                R.drawable.image_filter3_women,
                R.drawable.image_filter4_women,
                R.drawable.image_filter5_women,
                R.drawable.image_filter6_women,
                R.drawable.image_filter7_women
            )
        }else{
            arrayListOf(
                R.drawable.image_original_men,
                R.drawable.image_filter1_men,
                R.drawable.image_filter2_men,
                R.drawable.image_filter3_men,
                R.drawable.image_filter4_men,
                R.drawable.image_filter5_men,
                R.drawable.image_filter6_men,
                R.drawable.image_filter7_men
            )
        }
        // Pairs pictures with filters by position: index 3, the entity with filterType 100, gets
        // image_filter3. Both lists hold 8 entries; adding a filter without also adding a cover
        // makes realCover[index] throw IndexOutOfBoundsException.
        filterList.forEachIndexed { index, photoFilterEntity ->
            photoFilterEntity.examplePic = realCover[index]
        }
    }

    companion object {
        /**
         * The lazy initializer runs once, on first access, and is synchronized by default, so
         * concurrent first callers share one instance.
         */
        val instance: FilterManager by lazy {
            FilterManager()
        }
    }
}

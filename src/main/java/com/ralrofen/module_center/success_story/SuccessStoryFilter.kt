/*
 * Configures the inherited polymeric filter for success stories with a type sort JSON file name, a
 * cache key and no gender filter.
 */
package com.ralrofen.module_center.success_story

import com.ralrofen.common.data.BasePolymericFilter

class SuccessStoryFilter : BasePolymericFilter() {
    //类型排序文件
    override fun typeJson(): String {
        return "type_sort_success_story.json"
    }

    //数据缓存key
    override fun cacheKey(): String {
        return "KEY_CACHE_SUCCESS_STORY"
    }

    //是否含有性别过滤项
    override fun hasGender(): Boolean {
        return false
    }


}

/*
 * Lists six fixed question categories. Tapping one logs that category's analytics key and opens
 * the question list route, passing the category's numeric type as the string extra
 * "categories_id". The adapter is created lazily when initView first assigns it to the
 * RecyclerView, and its items come from categoriesList. Each call to initView also logs a
 * page-view event.
 */
package com.ralrofen.user.activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.adapter.QuestionCategoriesAdapter
import com.ralrofen.user.entity.QuestionCategoriesEvent

class QuestionCategoriesActivity : BaseActivity() {
    private val recyclerCategories : RecyclerView by bind(R.id.recycler_categories)
    /**
     * Each entry holds a display label, a type id from 1 to 6 that becomes categories_id, an icon,
     * and the analytics event name logged on tap.
     */
    var categoriesList: MutableList<QuestionCategoriesEvent> = mutableListOf(
            QuestionCategoriesEvent(string(R.string.label_dating), 1, R.drawable.fq_categories_icon_dating, "Fun_Questions_Category_Dating_Click"),
            QuestionCategoriesEvent(string(R.string.label_relationships), 2, R.drawable.fq_categories_icon_relationships, "Fun_Questions_Category_Relationships_Click"),
            QuestionCategoriesEvent(string(R.string.label_intimacy), 3, R.drawable.fq_categories_icon_intimacy, "Fun_Questions_Category_Intimacy_Click"),
            QuestionCategoriesEvent(string(R.string.label_lifestyle), 4, R.drawable.fq_categories_icon_lifestyle, "Fun_Questions_Category_Lifestyle_Click"),
            QuestionCategoriesEvent(string(R.string.label_preferences), 5, R.drawable.fq_categories_icon_preferences, "Fun_Questions_Category_Preferences_Click"),
            QuestionCategoriesEvent(string(R.string.label_random), 6, R.drawable.fq_categories_icon_random, "Fun_Questions_Category_Random_Click")
            )

    /**
     * Lazy creation defers building the adapter and its click handler until initView assigns it.
     */
    private val questionCategoriesAdapter by lazy {
        QuestionCategoriesAdapter().apply {
            setList(categoriesList)
            // The position indexes the adapter's current data, so the logged key and the route
            // extra always come from the tapped row.
            setOnItemClickListener { _, _, position ->
                AnalysisHelper.logEvent(
                     data[position].flurryKey
                )
                // For example, tapping the Lifestyle row (type 4) opens the list with
                // categories_id "4".
                go("/user/question_list") {
                    withString("categories_id", data[position].type.toString())
                }
            }
        }
    }
    override fun getLayoutId() = R.layout.activity_question_categories

    /**
     * Sets the back button and title, attaches the adapter with a vertical linear layout, and then
     * records the view event.
     */
    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(getString(R.string.question_categories))
        with(recyclerCategories) {
            adapter = questionCategoriesAdapter
            layoutManager = LinearLayoutManager(this@QuestionCategoriesActivity)
        }
        //页面浏览
        AnalysisHelper.logEvent("Fun_Questions_Category_View")
    }


}

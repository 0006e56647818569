/*
 * Shows the user's boost history as a paged list built on BaseListFragment, requesting each page
 * by pageNum, with pull-to-refresh turned off and a dedicated empty layout.
 */
package com.ralrofen.user.fragment

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.BoostRecordEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.BoostRecordAdapter

import io.reactivex.Flowable

class BoostRecordFragment : BaseListFragment<BoostRecordEntity>() {

    private val clTitle by bind<ConstraintLayout>(R.id.clTitle)

    override val layoutResId get() = R.layout.fragment_boost_record

    override fun initListView() {
        srlContent.setEnableRefresh(false)
    }

    override fun createAdapter() = BoostRecordAdapter(R.layout.item_boost_record_layout)


    override fun createRequest(): Flowable<HttpResult<List<BoostRecordEntity>>> {
        return ApiService.getApi().getBoostRecordData(pageNum) as Flowable<HttpResult<List<BoostRecordEntity>>>
    }

    override fun createEmptyView(): View {
        return UIHelper.inflate(requireContext(), R.layout.layout_boost_record_empty)
    }

    /**
     * The base handling runs first, then the title row is shown only while dataList holds at least
     * one record, so an empty history shows no title.
     */
    override fun onSuccess(list: List<BoostRecordEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)
        clTitle.visible(dataList.isNotEmpty())
    }
}

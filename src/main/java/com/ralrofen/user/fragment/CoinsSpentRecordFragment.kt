/*
 * Fills BaseListFragment's hooks for the coins-spent records. The hooks supply an adapter with a
 * fixed header, a request for the current page and the empty view. Loading, paging and the choice
 * between list and empty view come from the base class through these overrides.
 */
package com.ralrofen.user.fragment

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.CoinsSpentRecordEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.CoinsSpentRecordAdapter
import io.reactivex.Flowable

/**
 * 我的硬币 花费记录列表
 */
class CoinsSpentRecordFragment : BaseListFragment<CoinsSpentRecordEntity>() {

    /**
     * No extra list setup is needed beyond what the base class does.
     */
    override fun initListView() {}

    override fun createAdapter(): BaseQuickAdapter<CoinsSpentRecordEntity, BaseViewHolder> {
        return CoinsSpentRecordAdapter().apply {
            // The header is added once, when the adapter is created, and stays above the records
            // on every page.
            addHeaderView(UIHelper.inflate(requireContext(), R.layout.coins_spent_header))
        }
    }

    override fun createRequest(): Flowable<HttpResult<List<CoinsSpentRecordEntity>>> {
        // pageNum belongs to the base class; each call asks for whatever page it holds at that
        // moment.
        return ApiService.getApi().getCoinsRecordData(pageNum)
    }

    override fun createEmptyView(): View {
        return UIHelper.inflate(requireContext(), R.layout.layout_coins_record_empty)
    }
}

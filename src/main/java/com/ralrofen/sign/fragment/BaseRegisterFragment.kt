/*
 * Serves as the base for registration fragments and gives each one the RegisterParamViewModel held
 * by the host activity, so all fragments in the same activity share one instance.
 */
package com.ralrofen.sign.fragment

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.ralrofen.libs.BaseFragment
import com.ralrofen.sign.viewmodel.RegisterParamViewModel

abstract class BaseRegisterFragment : BaseFragment() {
    protected lateinit var registerParamViewMode: RegisterParamViewModel

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The field is set in onAttach, so it must not be read before the fragment is attached.
        registerParamViewMode = ViewModelProvider(
            requireActivity(),
            // Will produce properly constructed ViewModels
            ViewModelProvider.NewInstanceFactory()
        ).get(RegisterParamViewModel::class.java)
    }
}

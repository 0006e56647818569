package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

/**
 * Shown when the spark cards run out (and as the spark filter): the age range and distance the
 * user is looking for, prefilled from the profile. Submit hands the changed preferences, as
 * update_profile fields, to onSubmit.
 */
class SparkEmptyDialog(context: Context, private val onSubmit: (Map<String, String>) -> Unit) :
    Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val etAgeMin by bind<EditText>(R.id.etSparkAgeMin)
    private val etAgeMax by bind<EditText>(R.id.etSparkAgeMax)
    private val etDistance by bind<EditText>(R.id.etSparkDistance)
    private val tvSubmit by bind<TextView>(R.id.tvSparkSubmit)
    private val tvCancel by bind<TextView>(R.id.tvSparkCancel)

    init {
        setContentView(R.layout.dialog_spark_empty)
        UserManager.getInstance().user?.let {
            etAgeMin.setText(it.matchAge.min.toString())
            etAgeMax.setText(it.matchAge.max.toString())
            etDistance.setText(it.matchDistance.toString())
        }
        tvCancel.click { dismiss() }
        tvSubmit.click {
            onSubmit(
                mapOf(
                    "user[matchAgeMin]" to etAgeMin.text.toString(),
                    "user[matchAgeMax]" to etAgeMax.text.toString(),
                    "user[matchDistance]" to etDistance.text.toString()
                ).filterValues { it.isNotBlank() }
            )
            dismiss()
        }
    }
}

/*
 * Builds the query filters for a card list request from the signed-in user's gender, seeking
 * gender and location, plus fixed photo and refresh flags.
 */
package provider

import android.content.Context
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.provider.ISparkProvider
import com.ralrofen.common.util.SharedPreferenceUtil

class SparkProviderImpl : ISparkProvider {

    override fun init(context: Context) {
        ARouter.getInstance().inject(this)
    }

    override fun getFilterParams(): MutableMap<String, Any?> {
        val filterParams = mutableMapOf<String, Any?>()
        // With no signed-in user, the map comes back empty.
        UserManager.getInstance().user?.run {
            filterParams["find[gender]"] = this.gender
            filterParams["find[seeking]"] = this.matchGender
            filterParams["find[photo]"] = "1"

            filterParams["refresh"] = 1

            // The country filter is added only when the stored flag equals 1; the -1 default for a
            // missing key leaves it out.
            if (SharedPreferenceUtil.get("key_distance_spark_empty", -1L) == 1L) {
                filterParams["find[country]"] = this.location.countryId
            }
        }
        return filterParams
    }
}

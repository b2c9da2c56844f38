/*
 * The global opt-out configuration that the SDK keeps for the opt-out dialog and its DSAR requests: where
 * and as whom to send them (domainUrl, jwtToken, orgId, templateId, managedServerId), the user's locale
 * (language, countryCode, regionCode) and the purposes linked to the global opt-out. It is stored as JSON
 * in the default user's store under OT_CMP_GLOBAL_OPT_OUT_DATA.
 */
package com.lansano.otpublishers.headless.cmp.globaloptout.data

import android.content.Context
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.SharedPreferencesProvider
import org.json.JSONObject

data class GlobalOptOutData(
    val jwtToken: String?,
    val orgId: String?,
    val domainUrl: String?,
    val language: String?,
    val countryCode: String?,
    val regionCode: String?,
    val templateId: String?,
    val managedServerId: String?,
    val purposes: List<Purpose>
) {
    data class Purpose(val id: String)

    companion object {
        const val STORAGE_KEY = "OT_CMP_GLOBAL_OPT_OUT_DATA"

        /** Null when no configuration is stored or it cannot be read. */
        @JvmStatic
        fun load(context: Context): GlobalOptOutData? {
            val stored = SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER").sharedPreferences
                .getString(STORAGE_KEY, null) ?: return null
            return try {
                val json = JSONObject(stored)
                fun text(key: String): String? = if (json.isNull(key)) null else json.getString(key)
                val purposes = json.optJSONArray("purposes")
                GlobalOptOutData(
                    text("jwtToken"), text("orgId"), text("domainUrl"), text("language"),
                    text("countryCode"), text("regionCode"), text("templateId"), text("managedServerId"),
                    List(purposes?.length() ?: 0) { Purpose(purposes!!.getJSONObject(it).getString("id")) }
                )
            } catch (e: Exception) {
                OTLogger.logError("GlobalOptOutData", "Unreadable global opt-out data: ${e.message}")
                null
            }
        }
    }
}

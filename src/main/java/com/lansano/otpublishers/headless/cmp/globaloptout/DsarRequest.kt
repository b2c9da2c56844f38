/*
 * One global opt-out DSAR request as GlobalOptOutDsarManager stores it (JSON in preferences, under its
 * requestId) and OTCMPDSARWorker sends it. The identity and target come from the email, the purposes and
 * GlobalOptOutData; interactionType is set later by updatePendingRequests. A fresh request starts with
 * retryCount 0, no apiMessage or otConsentString and isCompleted false.
 */
package com.lansano.otpublishers.headless.cmp.globaloptout

import org.json.JSONArray
import org.json.JSONObject

data class DsarRequest(
    val requestId: String,
    val email: String,
    val purposeIds: List<String>,
    val jwtToken: String?,
    val orgId: String?,
    val domainUrl: String?,
    val language: String?,
    val countryCode: String?,
    val regionCode: String?,
    val templateId: String?,
    val managedServerId: String?,
    val lastWorkerId: String?,
    val interactionType: String?,
    val saveOtConsentAfterDsar: Boolean,
    val retryCount: Int,
    val apiMessage: String?,
    val otConsentString: String?,
    val isCompleted: Boolean
) {
    // Null values are left out, and fromJson reads a missing key back as null.
    fun toJson(): JSONObject = JSONObject()
        .put("requestId", requestId)
        .put("email", email)
        .put("purposeIds", JSONArray(purposeIds))
        .put("jwtToken", jwtToken)
        .put("orgId", orgId)
        .put("domainUrl", domainUrl)
        .put("language", language)
        .put("countryCode", countryCode)
        .put("regionCode", regionCode)
        .put("templateId", templateId)
        .put("managedServerId", managedServerId)
        .put("lastWorkerId", lastWorkerId)
        .put("interactionType", interactionType)
        .put("saveOtConsentAfterDsar", saveOtConsentAfterDsar)
        .put("retryCount", retryCount)
        .put("apiMessage", apiMessage)
        .put("otConsentString", otConsentString)
        .put("isCompleted", isCompleted)

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): DsarRequest {
            fun text(key: String): String? = if (json.isNull(key)) null else json.getString(key)
            val purposes = json.getJSONArray("purposeIds")
            return DsarRequest(
                json.getString("requestId"),
                json.getString("email"),
                List(purposes.length()) { purposes.getString(it) },
                text("jwtToken"),
                text("orgId"),
                text("domainUrl"),
                text("language"),
                text("countryCode"),
                text("regionCode"),
                text("templateId"),
                text("managedServerId"),
                text("lastWorkerId"),
                text("interactionType"),
                json.optBoolean("saveOtConsentAfterDsar"),
                json.optInt("retryCount"),
                text("apiMessage"),
                text("otConsentString"),
                json.optBoolean("isCompleted")
            )
        }
    }
}

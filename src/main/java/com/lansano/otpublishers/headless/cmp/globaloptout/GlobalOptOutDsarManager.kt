/*
 * Submits global opt-out DSAR requests as background work and keeps per-session state about them.
 * submitGlobalOptOutRequest builds a DsarRequest from an email, purpose IDs and GlobalOptOutData,
 * stores it as JSON in preferences under a per-request key, and enqueues a one-time WorkManager
 * job that receives only the request ID. During an active session it also records the request's
 * purposes in pendingRequests. DsarHelper runs the session lifecycle, answers queries over pending
 * and completed purposes, reads and writes preference values, and parses fields out of raw JSON
 * response bodies. Session state lives in companion fields shared across the process, and the
 * session queries return false or null until startSession has run.
 */
package com.lansano.otpublishers.headless.cmp.globaloptout

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.Preferences.CmpProfileSharedPreferences
import com.lansano.otpublishers.headless.Internal.Preferences.ProfileSharedPreferences
import com.lansano.otpublishers.headless.Internal.Preferences.SharedPreferencesProvider
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.cmp.CmpSdkConfig
import com.lansano.otpublishers.headless.cmp.globaloptout.data.GlobalOptOutData
import java.util.ArrayList
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import retrofit2.Response

/**
 * Holds the Context and optional SDK that submitGlobalOptOutRequest uses for consent saving and
 * preference access; all mutable state lives in the companion object, not in instances.
 */
class GlobalOptOutDsarManager(
    val context: Context,
    val sdk: OTPublishersHeadlessSDK?
) {
    /**
     * Session methods here read and write the enclosing class's companion fields, so every caller
     * and every manager instance sees one shared session.
     */
    object DsarHelper {

        /**
         * Each stored request lives under this prefix plus its requestId (a UUID), so save, load
         * and remove each address exactly one preference entry.
         */
        private const val DSAR_REQUEST_PREFS_KEY_PREFIX = "OT_CMP_DSAR_REQUEST_"

        /**
         * Only the first call after resetSession clears state; a repeat call while a session is
         * active leaves pending requests, consented purposes and the claimed UI flag untouched.
         */
        @JvmStatic
        fun startSession(context: Context?) {
            // A null context skips the flag check. The re-enable step needs both the flag to be
            // off and hasAnyLinkedCategoryEnabled to find a consented group.
            if (!sessionActive) {
                sessionActive = true
                pendingRequests.clear()
                consentedPurposeIds.clear()
                interactionType.set(null)
                uiShown.set(false)

                // Re-enable the global opt-out prompt when a linked category is still ON
                // but the flag has been cleared.
                if (context != null
                    && !shouldShowGlobalOptOutUi(context)
                    && hasAnyLinkedCategoryEnabled(context)
                ) {
                    setShouldShowGlobalOptOutUi(context, true)
                    OTLogger.log(TAG, Log.DEBUG,
                        "startSession: Linked category still ON, reset shouldShowGlobalOptOutUI to true for new session")
                }
            }
        }

        /**
         * Ends the session unconditionally and clears the in-memory state only; stored requests,
         * the UI preference flag and already enqueued work are not touched.
         */
        @JvmStatic
        fun resetSession() {
            sessionActive = false
            pendingRequests.clear()
            consentedPurposeIds.clear()
            interactionType.set(null)
            uiShown.set(false)
        }

        fun isSessionActive() = sessionActive

        /**
         * Outside a session this is null even if a value was recorded earlier.
         */
        fun getInteractionType(): String? = if (sessionActive) interactionType.get() else null

        /**
         * compareAndSet lets only the first caller per session get true, even under concurrent
         * calls. Later callers get false until uiShown is cleared by resetSession, by a fresh
         * startSession or by updatePendingRequests.
         */
        fun claimUiShown(): Boolean {
            if (!sessionActive) return false
            return uiShown.compareAndSet(false, true)
        }

        /**
         * True when any purpose in the loaded global opt-out config has group consent status
         * exactly 1. A missing config, an empty purpose list or any exception gives false, so
         * startSession then leaves the UI flag alone.
         */
        fun hasAnyLinkedCategoryEnabled(context: Context): Boolean {
            return try {
                val config = GlobalOptOutData.load(context) ?: return false
                val allPurposeIds = config.purposes.map { it.id }
                if (allPurposeIds.isEmpty()) return false
                val headlessSdk = OTPublishersHeadlessSDK(context)
                allPurposeIds.any { headlessSdk.getConsentStatusForGroupId(it) == 1 }
            } catch (e: Exception) {
                OTLogger.logError(TAG, "hasAnyLinkedCategoryEnabled - failed to evaluate: ${e.message}")
                false
            }
        }

        // Returns true if any of the given purpose IDs were consented in this session
        fun containsConsentedPurpose(purposeIds: List<String>): Boolean {
            // An empty list gives false, not a vacuous true, and outside a session the answer is
            // always false.
            if (!sessionActive || purposeIds.isEmpty()) return false
            return purposeIds.any { it in consentedPurposeIds }
        }

        /**
         * Read by shouldShowGlobalOptOutUi and written by setShouldShowGlobalOptOutUi, including
         * the re-enable step in startSession.
         */
        const val OT_GLOBAL_OPT_OUT_UI_KEY = "OT_CMP_SHOULD_SHOW_GLOBAL_OPT_OUT_UI"

        /**
         * Chooses which store to read. Under V2 with the multi-profile flag set, it reads
         * CmpProfileSharedPreferences for the active profile. Otherwise, if the flag is set in the
         * store chosen by version, it reads ProfileSharedPreferences. Failing both, it reads the
         * default file. The result is false when the key is absent.
         */
        fun shouldShowGlobalOptOutUi(context: Context):Boolean {
            var sdkPrefs = context.getSharedPreferences(
                "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                Context.MODE_PRIVATE
            )
            var commonSharedPrefs: SharedPreferences? = null
            var isCommonPrefs: Boolean

            isCommonPrefs = if(CmpSdkConfig.isSdkV2) {
                val defaultUserPrefs =
                    if(CmpSdkConfig.isSdkV2) {
                        SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).sharedPreferences
                    } else {
                        SharedPreferencesProvider(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE).sharedPreferences
                    }
                if (PreferenceHelper.readBoolean(false, defaultUserPrefs, "OT_ENABLE_MULTI_PROFILE")) {
                    val activeProfileId = sdkPrefs.getString("OT_ACTIVE_PROFILE_ID", "")
                    OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
                    commonSharedPrefs = CmpProfileSharedPreferences(context, sdkPrefs, activeProfileId)
                    true
                } else {
                    false
                }
            } else {
                false
            }

            // Reached when not on V2, or on V2 without multi-profile. In the V2 case this check
            // reads the same flag again and finds it false, so only the non-V2 path switches to
            // ProfileSharedPreferences here.
            if (!isCommonPrefs) {
                val defaultUserPrefs =
                    if(CmpSdkConfig.isSdkV2) {
                        SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).sharedPreferences
                    } else {
                        SharedPreferencesProvider(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE).sharedPreferences
                    }
                if (PreferenceHelper.readBoolean(false, defaultUserPrefs, "OT_ENABLE_MULTI_PROFILE")) {
                    val activeProfileId = sdkPrefs.getString("OT_ACTIVE_PROFILE_ID", "")
                    commonSharedPrefs = ProfileSharedPreferences(context, sdkPrefs, activeProfileId)
                    isCommonPrefs = true
                }
            }

            // commonSharedPrefs is non-null whenever isCommonPrefs is true, because each path that
            // sets the flag also assigns the store first, so the non-null assertions hold.
            if (CmpSdkConfig.isSdkV2 && isCommonPrefs) {
                sdkPrefs = commonSharedPrefs!!
            }
            else if (isCommonPrefs) {
                sdkPrefs = commonSharedPrefs!!
            }
            return sdkPrefs.getBoolean(OT_GLOBAL_OPT_OUT_UI_KEY, false)
        }

        /**
         * apply() makes the value visible in memory at once while the disk write happens
         * asynchronously.
         */
        fun setShouldShowGlobalOptOutUi(context: Context, shouldShowUi: Boolean) {
           val sdkPreferences = SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER").sharedPreferences
            val editor = sdkPreferences.edit()
            editor.putBoolean(OT_GLOBAL_OPT_OUT_UI_KEY, shouldShowUi)
            editor.apply()
            OTLogger.logInfo(TAG, "DSAR setShouldShowGlobalOptOutUI - set to: $shouldShowUi")
        }

        // Returns the last saved worker ID, or null if none was saved
        fun getLastWorkerId(context: Context): String? {
            var sdkPrefs = context.getSharedPreferences(
                "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                Context.MODE_PRIVATE
            )
            var commonSharedPrefs: SharedPreferences? = null
            var isCommonPrefs: Boolean

            isCommonPrefs = if(CmpSdkConfig.isSdkV2) {
                val defaultUserPrefs =
                    if(CmpSdkConfig.isSdkV2) {
                        SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).sharedPreferences
                    } else {
                        SharedPreferencesProvider(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE).sharedPreferences
                    }
                if (PreferenceHelper.readBoolean(false, defaultUserPrefs, "OT_ENABLE_MULTI_PROFILE")) {
                    val activeProfileId = sdkPrefs.getString("OT_ACTIVE_PROFILE_ID", "")
                    OTLogger.log("OTCMP", Log.DEBUG, "activeprofileId = $activeProfileId")
                    commonSharedPrefs = CmpProfileSharedPreferences(context, sdkPrefs, activeProfileId)
                    true
                } else {
                    false
                }
            } else {
                false
            }

            if (!isCommonPrefs) {
                val defaultUserPrefs =
                    if(CmpSdkConfig.isSdkV2) {
                        SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).sharedPreferences
                    } else {
                        SharedPreferencesProvider(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE).sharedPreferences
                    }
                if (PreferenceHelper.readBoolean(false, defaultUserPrefs, "OT_ENABLE_MULTI_PROFILE")) {
                    val activeProfileId = sdkPrefs.getString("OT_ACTIVE_PROFILE_ID", "")
                    commonSharedPrefs = ProfileSharedPreferences(context, sdkPrefs, activeProfileId)
                    isCommonPrefs = true
                }
            }

            if (CmpSdkConfig.isSdkV2 && isCommonPrefs) {
                sdkPrefs = commonSharedPrefs!!
            }
            else if (isCommonPrefs) {
                sdkPrefs = commonSharedPrefs!!
            }
            // Read only by submitGlobalOptOutRequest, and only when consent is to be saved after
            // the DSAR.
            return sdkPrefs.getString("OT_CMP_SDK_LAST_WORKER_ID", null)
        }

        /**
         * The whole request is serialised through toJson. Saving again under the same requestId
         * overwrites the entry, which updatePendingRequests relies on to patch interactionType in
         * place.
         */
        fun saveDsarRequest(context: Context, request: DsarRequest) {
            SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER").sharedPreferences
                .edit()
                .putString("$DSAR_REQUEST_PREFS_KEY_PREFIX${request.requestId}", request.toJson().toString())
                .apply()
        }

        /**
         * Null is returned both when nothing is stored and when the stored JSON fails to parse, so
         * callers cannot tell these cases apart.
         */
        fun loadDsarRequest(context: Context, requestId: String): DsarRequest? {
            val sdkPreferences = SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER").sharedPreferences
            val requestJsonString = sdkPreferences.getString("$DSAR_REQUEST_PREFS_KEY_PREFIX$requestId", null)
            return if (requestJsonString == null) {
                null
            } else {
                try {
                    DsarRequest.fromJson(JSONObject(requestJsonString))
                } catch (e: Exception) {
                    OTLogger.logError(TAG, "Failed to load DSAR request $requestId: ${e.message}")
                    null
                }
            }
        }

        fun removeDsarRequest(context: Context, requestId: String) {
            val sdkPreferences = SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER").sharedPreferences
            sdkPreferences.edit().remove("$DSAR_REQUEST_PREFS_KEY_PREFIX$requestId").apply()
        }

        // Extract the "otConsentString" field from a DSAR API response body (raw JSON).
        // Returns null if not present or unparseable.
        fun extractOtConsentString(response: Response<String>): String? {
            // The error body is tried first, so a failed response's JSON is parsed too. The
            // success body is used when there is no error body or reading it throws. A null from
            // both returns null.
            val responseBody = try {
                response.errorBody()?.string() ?: response.body()
            } catch (e: Exception) {
                response.body()
            } ?: return null

            OTLogger.logInfo(TAG, "DSAR extractOtConsentString - response body: $responseBody")

            return try {
                val jsonObject = JSONObject(responseBody)
                // A missing or blank field becomes null through ifBlank, so callers never get an
                // empty consent string.
                val otConsentString = jsonObject.optString("otConsentString").ifBlank { null }
                OTLogger.logInfo(TAG, "DSAR extractOtConsentString - extracted otConsentString: $otConsentString")
                otConsentString
            } catch (e: Exception) {
                OTLogger.logError(TAG, "DSAR extractOtConsentString - failed to parse JSON: ${e.message}")
                null
            }
        }

        /**
         * Null or empty input is skipped, so an already stored consent string is never cleared by
         * this method.
         */
        fun saveOtConsentString(context: Context, otConsentString: String?) {
            if (otConsentString.isNullOrEmpty())  {
                OTLogger.logInfo(TAG,
                    "DSAR saveOtConsentString - otConsentString is null or empty, skipping save")
                return
            }

            SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER").sharedPreferences
                .edit()
                .putString("OT_CMP_OT_CONSENT_STR", otConsentString)
                .apply()
            OTLogger.logInfo(TAG, "DSAR saveOtConsentString - saved otConsentString: $otConsentString")
        }

        // Extract the "storageKeys.OT_GlobalOptOut" object from the DSAR API response body (raw JSON)
        fun extractGlobalOptOutData(response: Response<String>): String? {
            // Reads the body in the same order as extractOtConsentString: error body first, then
            // success body.
            val responseBody = try {
                response.errorBody()?.string() ?: response.body()
            } catch (e: Exception) {
                response.body()
            } ?: return null

            OTLogger.logInfo(TAG, "DSAR extractGlobalOptOutData - response body: $responseBody")

            return try {
                val jsonObject = JSONObject(responseBody)
                OTLogger.logInfo(TAG, "DSAR extractGlobalOptOutData - JSON keys: ${jsonObject.keys()}")
                
                // optJSONObject gives null when the key is missing or is not an object. Each
                // missing level logs and returns null instead of throwing.
                val storageKeysObj = jsonObject.optJSONObject("storageKeys")
                OTLogger.logInfo(TAG, "DSAR extractGlobalOptOutData - storageKeys: $storageKeysObj")
                
                if (storageKeysObj != null) {
                    OTLogger.logInfo(TAG, "DSAR extractGlobalOptOutData - storageKeys keys: ${storageKeysObj.keys()}")
                    
                    val globalOptOutObj = storageKeysObj.optJSONObject("OT_GlobalOptOut")
                    OTLogger.logInfo(TAG, "DSAR extractGlobalOptOutData - globalOptOut: $globalOptOutObj")
                    
                    if (globalOptOutObj != null) {
                        OTLogger.logInfo(TAG, "DSAR extractGlobalOptOutData - globalOptOut keys: ${globalOptOutObj.keys()}")
                        // toString re-serialises only the nested OT_GlobalOptOut object, so the
                        // result is compact JSON of that object alone, not the whole response.
                        val extractedData = globalOptOutObj.toString().ifBlank { null }
                        OTLogger.logInfo(TAG, "DSAR extractGlobalOptOutData - extracted globalOptOutData: $extractedData")
                        extractedData
                    } else {
                        OTLogger.logError(TAG, "DSAR extractGlobalOptOutData - globalOptOut is null")
                        null
                    }
                } else {
                    OTLogger.logError(TAG, "DSAR extractGlobalOptOutData - storageKeys is null")
                    null
                }
            } catch (e: Exception) {
                OTLogger.logError(TAG, "DSAR extractGlobalOptOutData - failed to parse JSON: ${e.message}")
                null
            }
        }

        /**
         * The string is stored as given under OT_CMP_DSAR_API_RESPONSE. Null or empty input is
         * skipped, so an earlier stored value survives.
         */
        fun saveDsarApiResponse(context: Context, responseBody: String?) {
            if (responseBody.isNullOrEmpty()) {
                OTLogger.logInfo(
                    TAG,
                    "DSAR saveDSARAPIResponse - globalOptOutData is null or empty, skipping save"
                )
                return
            }

            try {
                SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER").sharedPreferences
                    .edit()
                    .putString("OT_CMP_DSAR_API_RESPONSE", responseBody)
                    .apply()

                OTLogger.logInfo(TAG, "saveDSARAPIResponse : $responseBody")
            } catch (e: Exception) {
                OTLogger.logError(TAG, "saveDSARAPIResponse - failed to save: ${e.message}")
            }
        }

        /**
         * Returns null when nothing has been saved and when reading fails; both cases look the
         * same to callers.
         */
        fun getSavedDsarApiResponse(context: Context): String? = try {
            val resp = SharedPreferencesProvider(context, ".OT_CMP_DEFAULT_USER").sharedPreferences
                .getString("OT_CMP_DSAR_API_RESPONSE", null)

            OTLogger.logInfo(TAG, "DSAR getSavedDSARAPIResponse - retrieved saved response: $resp")

            resp

        }catch (e: Exception) {
                OTLogger.logError(TAG, "DSAR getSavedDSARAPIResponse - failed to retrieve: ${e.message}")
                null
        }

        /**
         * A null response short-circuits through the safe calls to null. The error body is again
         * preferred over the success body.
         */
        fun extractApiMessage(response: Response<String>?): String? {
            val responseBody = try {
                response?.errorBody()?.string() ?: response?.body()
            } catch (_: Exception) {
                response?.body()
            } ?: return null

            return try {
                val jsonObject = JSONObject(responseBody)
                // Try top-level "message" first
                val message = jsonObject.optString("message").ifBlank { null }
                if (message != null) return message
                // Fall back to the message inside the "globalOptOutData" object
                val globalOptOutData = jsonObject.optJSONObject("globalOptOutData")
                if (globalOptOutData != null) {
                    val gooMessage = globalOptOutData.optString("message").ifBlank { null }
                    if (gooMessage != null) return gooMessage
                }
                null
            } catch (e: Exception) {
                OTLogger.logError(TAG, "DSAR extractApiMessage - failed to parse JSON: ${e.message}")
                null
            }
        }

        // Check if any of the given purpose IDs have a pending DSAR request
        fun hasPendingPurposeMatch(purposeIds: List<String>): Boolean {
            if (!sessionActive) return false

            // Flattens every pending set before matching. For example, pending {r1:[a,b], r2:[c]}
            // with query [c,d] gives true because c is pending under r2.
            val allPendingIds = pendingRequests.values.flatMap { it }
            if (allPendingIds.isEmpty()) return false

            return purposeIds.any { it in allPendingIds }
        }

        // Returns true only when every purpose in the list is consented OFF (0).
        // Returns true as well if the SDK cannot be created.
        fun allPurposesDisabled(purposeIds: List<String>, context: Context): Boolean {
            if (purposeIds.isEmpty()) {
                OTLogger.logError(TAG, "DSAR PurposeIds empty")
                return false
            }
            // A fresh SDK instance is created on every call, so each check reads current local
            // consent.
            val headlessSdk = try {
                OTPublishersHeadlessSDK(context)
            } catch (e: Exception) {
                OTLogger.logError(TAG, "Failed to create OTPublishersHeadlessSDK: ${e.message}")
                return true
            }
            // Each status must be exactly 0. For example, statuses 0,0 give true, but 0,1 give
            // false, and so does any other non-zero value.
            return purposeIds.all { headlessSdk.getPurposeConsentLocal(it) == 0 }
        }

        // Returns true if any of the given group IDs currently has consent status 1 (on).
        fun hasCategoryChangedFromOnToOff(groupIds: List<String>, context: Context): Boolean {
            if (groupIds.isEmpty()) {
                OTLogger.logError(TAG, "DSAR hasCategoryChangedFromOnToOff - PurposeIds empty")
                return false
            }

            val headlessSdk = try {
                OTPublishersHeadlessSDK(context)
            } catch (e: Exception) {
                OTLogger.logError(TAG, "Failed to create OTPublishersHeadlessSDK: ${e.message}")
                return false
            }

            // Stops at the first group whose status is 1; statuses 0 or anything else keep the
            // loop going.
            for (groupId in groupIds) {
                val consentStatus = headlessSdk.getConsentStatusForGroupId(groupId)
                if (consentStatus == 1) {
                    return true
                }
            }
            return false
        }

        // Sets the given interaction type on the session and on saved pending requests
        // that share a purpose and have no interaction type yet.
        fun updatePendingRequests(
            context: Context,
            purposeIds: ArrayList<String>,
            interactionType: String
        ) {
            // An empty list returns before any session state changes, so interactionType and
            // uiShown keep their values.
            if (purposeIds.isEmpty()) return

            // Update session-level interaction type
            if (sessionActive) {
                // The qualified name is needed because the parameter interactionType shadows the
                // companion AtomicReference. Clearing uiShown lets claimUiShown succeed once more
                // in this session.
                GlobalOptOutDsarManager.interactionType.set(interactionType)
                uiShown.set(false)
            }

            // Only requests pending in the active session whose purposes match are considered.
            val eligibleIds = if (!sessionActive) emptyList<String>() else {
                pendingRequests.entries
                    .filter { (_, pendingIds) ->
                        pendingIds.any { it in purposeIds }
                    }
                    .map { (requestId, _) -> requestId }
            }

            // Only requests with no stored interaction type are rewritten, so a value already
            // saved is never replaced. A request whose JSON is missing or unreadable is skipped.
            eligibleIds.forEach { requestId ->
                val request = loadDsarRequest(context, requestId)
                if (request != null && request.interactionType.isNullOrEmpty()) {
                    saveDsarRequest(
                        context,
                        request.copy(interactionType = interactionType)
                    )
                }
            }
        }

        /**
         * The request leaves pending either way, but its purposes count as consented only inside a
         * session, which is what containsConsentedPurpose later reports.
         */
        fun completePendingRequest(requestId: String, purposeIds: List<String>) {
            pendingRequests.remove(requestId)
            if (sessionActive) {
                consentedPurposeIds.addAll(purposeIds)
            }
        }

        /**
         * Unlike completePendingRequest, this records no purposes, so containsConsentedPurpose
         * stays false for them.
         */
        fun removePendingRequest(requestId: String) {
            pendingRequests.remove(requestId)
        }
    }

    /**
     * Process-wide state shared by all instances and DsarHelper; the concurrent map, set and
     * atomics allow access from worker and UI threads.
     */
    companion object {
        private const val TAG = "GlobalOptOutDSARManager"

        /**
         * Volatile so a change made on one thread is seen by reads on other threads.
         */
        @JvmField
        @Volatile
        var sessionActive = false

        // Maps requestId to the set of purposeIds it is waiting on.
        @JvmField
        val pendingRequests = ConcurrentHashMap<String, Set<String>>()

        // Purpose IDs of requests completed in the current session.
        @JvmField
        val consentedPurposeIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

        // Interaction type recorded for the current session.
        @JvmField
        val interactionType = AtomicReference<String?>(null)

        // Ensures the global opt-out UI is claimed only once per session.
        @JvmField
        val uiShown = AtomicBoolean(false)

        /**
         * The order matters. Consent is saved first, and only when requested, the string is
         * non-empty and sdk is non-null. Then the last worker ID is read, the request is
         * persisted, the work is enqueued, and finally the purposes are tracked.
         */
        @JvmStatic
        fun submitGlobalOptOutRequest(
            manager: GlobalOptOutDsarManager,
            email: String,
            purposeIds: List<String>,
            globalOptOutData: GlobalOptOutData,
            saveOtConsentAfterDsar: Boolean = false,
            otConsentString: String? = null
        ) {
            if (saveOtConsentAfterDsar && !otConsentString.isNullOrEmpty()) {
                manager.sdk?.saveConsent(otConsentString)
            }

            // Only read when consent is saved after the DSAR; otherwise the request carries null
            // here.
            val lastWorkerId =
                if (saveOtConsentAfterDsar) DsarHelper.getLastWorkerId(manager.context) else null

            val requestId = UUID.randomUUID().toString()
            // Arguments are positional and must follow DsarRequest's constructor order. The null,
            // 0 and false values are the starting state of a fresh request, and
            // saveOtConsentAfterDsar is passed through.
            val identityEnvelope = DsarRequest(
                requestId,
                email,
                purposeIds,
                globalOptOutData.jwtToken,
                globalOptOutData.orgId,
                globalOptOutData.domainUrl,
                globalOptOutData.language,
                globalOptOutData.countryCode,
                globalOptOutData.regionCode,
                globalOptOutData.templateId,
                globalOptOutData.managedServerId,
                lastWorkerId,
                null,
                saveOtConsentAfterDsar,
                0,
                null,
                null,
                false
            )
            // Persisted before enqueueing because the worker receives only the ID and must load
            // the full request from preferences.
            DsarHelper.saveDsarRequest(manager.context, identityEnvelope)

            enqueueDsarWork(manager.context, requestId)

            // Track this request's purposes for the current session
            if (sessionActive) {
                // Outside a session the work still runs but is not tracked, so
                // hasPendingPurposeMatch and updatePendingRequests ignore it.
                pendingRequests[requestId] = purposeIds.toSet()
            }
        }

        /**
         * Only the request ID goes into the work input data. The job waits for a connected
         * network, and WorkManager raises the 0 ms linear backoff to its minimum. Plain enqueue is
         * used, so calling twice with the same ID schedules two jobs.
         */
        @JvmStatic
        fun enqueueDsarWork(context: Context, requestId: String) {
            val inputData = Data.Builder().apply {
                putString("ot_cmp_dsar_request_id", requestId)
            }.build()

            val networkConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val dsarWorkerRequest = OneTimeWorkRequest.Builder(OTCMPDSARWorker::class.java)
                .setInputData(inputData)
                .setConstraints(networkConstraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 0, TimeUnit.MILLISECONDS)
                .build()

            WorkManager.getInstance(context).enqueue(dsarWorkerRequest)
            OTLogger.logInfo(TAG, "Enqueued DSAR work request $requestId")
        }
    }
}

/*
 * Background job that GlobalOptOutDsarManager.enqueueDsarWork schedules for one stored DSAR request. It
 * loads the request by the ID in its input, posts it to the DSAR API at the request's domainUrl with the
 * request's JWT, and handles the answer through DsarHelper: on success the consent string is saved (when
 * the request asks for it), the answer's OT_GlobalOptOut data is saved and the pending request completes;
 * on an error answer the pending request is dropped. Either way the stored request is removed and the
 * API message goes into the work's output. A network failure leaves everything in place and retries.
 */
package com.lansano.otpublishers.headless.cmp.globaloptout

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.cmp.globaloptout.GlobalOptOutDsarManager.DsarHelper
import java.io.IOException
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/** The DSAR API's global opt-out endpoint, relative to the request's domainUrl. */
interface DsarApi {
    @Headers("Content-Type: application/json")
    @POST("dsar/v1/global-opt-out")
    fun submitGlobalOptOut(@Header("Authorization") authorization: String, @Body request: String): Call<String>
}

class OTCMPDSARWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val requestId = inputData.getString(REQUEST_ID_KEY) ?: return Result.failure()
        val request = DsarHelper.loadDsarRequest(applicationContext, requestId)
        if (request == null) {
            OTLogger.logError(TAG, "DSAR request $requestId not found")
            return Result.failure()
        }
        // The token and the URL address the call; the rest of the request is its body.
        val body = request.toJson().apply { remove("jwtToken"); remove("domainUrl") }.toString()
        val response = try {
            Retrofit.Builder()
                .baseUrl(request.domainUrl!!.trimEnd('/') + "/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(DsarApi::class.java)
                .submitGlobalOptOut("Bearer ${request.jwtToken}", body)
                .execute()
        } catch (e: IOException) {
            OTLogger.logError(TAG, "DSAR request $requestId not sent, will retry: ${e.message}")
            return Result.retry()
        }

        // An error body can be read only once, so an error answer gives just its message.
        if (response.isSuccessful) {
            if (request.saveOtConsentAfterDsar) {
                DsarHelper.saveOtConsentString(applicationContext, DsarHelper.extractOtConsentString(response))
            }
            DsarHelper.saveDsarApiResponse(applicationContext, DsarHelper.extractGlobalOptOutData(response))
        }
        val apiMessage = DsarHelper.extractApiMessage(response)
        OTLogger.logInfo(TAG, "DSAR request $requestId answered ${response.code()}: $apiMessage")
        if (response.isSuccessful) {
            DsarHelper.completePendingRequest(requestId, request.purposeIds)
        } else {
            DsarHelper.removePendingRequest(requestId)
        }
        DsarHelper.removeDsarRequest(applicationContext, requestId)

        val output = Data.Builder().putString(API_MESSAGE_KEY, apiMessage).build()
        return if (response.isSuccessful) Result.success(output) else Result.failure(output)
    }

    companion object {
        private const val TAG = "OTCMPDSARWorker"
        const val REQUEST_ID_KEY = "ot_cmp_dsar_request_id"
        const val API_MESSAGE_KEY = "ot_cmp_dsar_api_message"
    }
}

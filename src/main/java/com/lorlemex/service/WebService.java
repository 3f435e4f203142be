/*
 * Builds form-encoded POST requests to the server's event endpoints and turns the responses into
 * ResponseDTO objects through DataParser. Most calls start from getLoginTokens, which supplies the
 * user id, token and client details, and then add their own fields. makeRequest either runs
 * performRequest on the calling thread and returns its DTO, or sends it to a RequestTask in the
 * background and returns null. refreshUserData ties things together: it pulls all data, stops
 * early on fatal statuses, and can poll until the server reports that every account login has
 * refreshed, keeping the progress indicator, widgets and an optional Handler informed along the
 * way.
 */
package com.lorlemex.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.lorlemex.activity.base.MintBaseActivity;
import com.lorlemex.dto.ResponseDTO;
import com.lorlemex.dto.type.MintResponseStatus;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintFormatUtils;
import com.lorlemex.util.MintProperties;
import com.lorlemex.util.MintSharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Handles the Web Service.
 */
public class WebService {
    
    /**
     * Gates only the debug log lines in poll.
     */
    private static boolean enableDebug = false;

    public static void deleteAlerts(List<Long> alertIds, Context context) {
        // Sends the alert ids as a single string of ids, each followed by a space. For example,
        // [4, 9] becomes "4 9 " and an empty list becomes "".
        Map<String, String> params = getLoginTokens(context);
        StringBuffer sb = new StringBuffer();
        for (Long alertId : alertIds) {
        	sb.append(alertId + " ");
        }
        params.put("alertIds", sb.toString());

        String url = MintProperties.getBaseUrl(context) + "mobileDismissAlert.xevent";
        // Runs in the background and drops the result.
        makeRequest(url, params, context, false);
    }

    private static String getDeviceId(Context context) {
        // Falls back to the literal "emulator" when the platform returns no ANDROID_ID.
        String deviceUniq = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (deviceUniq != null) {
            return deviceUniq;
        }
        return "emulator";
    }

    private static Map<String, String> getLoginTokens(Context context) {
        // A new map on each call, so callers can add or override keys without affecting other
        // requests.
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", MintSharedPreferences.getUserId(context) + "");
        params.put("token", MintSharedPreferences.getToken(context));
        params.put("protocol", MintProperties.getProtocol(context)); 
        params.put("platform", "android");
        params.put("version", MintProperties.getVersion(context));
        params.put("buildNumber", MintProperties.getBuildNumber(context));
        // The demo flag is added only in demo mode; otherwise the key is absent.
        if (MintProperties.isDemo(context)) {
            params.put("demo", "true");
        }
        params.put("deviceSysVersion", android.os.Build.VERSION.RELEASE);
        return params;
    }

    /**
     * Retrieves more transactions (all the older ones) for a particular
     * account.
     */
    public static ResponseDTO getMoreTransactions(Context context, Date currentFirstDate, Long accountId, Long userId) {
        // Request transactions up to one day before the current first date.
        Calendar cal = Calendar.getInstance();
        // Calendar.add rolls over month and year boundaries, so a first date on the 1st of a month
        // becomes the last day of the month before.
        cal.setTime(currentFirstDate);
        cal.add(Calendar.DAY_OF_MONTH, -1);

        Map<String, String> params = getLoginTokens(context);
        // The account filter is sent only for a positive id. A null or non-positive id leaves it
        // out.
        if (accountId != null && accountId > 0)
            params.put("accountId", accountId + "");
        params.put("untilDate", MintFormatUtils.formatDateForDB(cal.getTime()));
        params.put("dataType", "moreTxns");
        String url = MintProperties.getBaseUrl(context) + "mobileData.xevent";

        // Runs synchronously on the caller's thread and passes userId on to DataParser.
        return performRequest(url, params, context, userId);
    }

    /**
     * Retrieves all the users data from the Mint website.
     */
    public static ResponseDTO getUserData(Context context, Long userIdParam, String refreshType) {
        Map<String, String> params = getLoginTokens(context);
        params.put("dataType", "all");
        params.put("refreshType", refreshType);
        
        // Only request the external guid when none is stored yet.
        if (MintSharedPreferences.getGuid(context) == null)
            params.put("isGuidRequest", "true");

        String url = MintProperties.getBaseUrl(context) + "mobileData.xevent";

        // Synchronous. On any network failure it returns a DTO with status NO_CONNECTION_DETECTED.
        return performRequest(url, params, context, userIdParam);
    }

    public static void logout(Context context) {
        Map<String, String> params = getLoginTokens(context);
        String url = MintProperties.getBaseUrl(context) + "mobileLogout.xevent";
        // Fire-and-forget. The parameters, token included, are read now, before the caller goes on
        // to clear local data.
        makeRequest(url, params, context, false);
    }

    private static ResponseDTO makeRequest(String url, Map<String, String> params,
            Context context, boolean sync) {
        ResponseDTO responseDTO = null;

        if (sync) {
            // A synchronous request always passes a null user id to the parser.
            responseDTO = performRequest(url, params, context, null);
        } else {
            // RequestTask is an inner class, so an enclosing WebService instance is created only
            // to construct it.
            WebService service = new WebService();
            RequestTask task = service.new RequestTask();
            // The application context is stored so the background task holds no Activity.
            task.context = context.getApplicationContext();
            task.url = url;
            task.execute(params);
        }

        // Null whenever sync is false, so asynchronous callers get no result back.
        return responseDTO;
    }

    public static void markAdviceDismissed(Context context, String adviceId) {
        Map<String, String> params = getLoginTokens(context);
        params.put("userAdviceId", adviceId);
        String url = MintProperties.getBaseUrl(context) + "mobileDismissAdvice.xevent";
        makeRequest(url, params, context, false);
    }

    public static void markAdviceViewed(Context context, Map<String, String> adviceTracking) {
    	Map<String, String> params = getLoginTokens(context);
        // Tracking entries are added after the login tokens, so a tracking key with the same name
        // replaces that token field.
        params.putAll(adviceTracking);
        String url = MintProperties.getBaseUrl(context) + "mobileAdviceTracking.xevent";
        makeRequest(url, params, context, false);
    }

    public static void markAlertsViewed(Context context, String alertIds) {
    	Map<String, String> params = getLoginTokens(context);
        params.put("alertIds", alertIds);
        String url = MintProperties.getBaseUrl(context) + "mobileAlertsViewed.xevent";
        makeRequest(url, params, context, false);
    }
    
    /**
     * The network check, the send, the body read and the parsing all happen on the calling thread,
     * so this must not run on the UI thread. Every failure path ends in a DTO with
     * NO_CONNECTION_DETECTED rather than an exception.
     */
    private static ResponseDTO performRequest(String url, Map<String, String> params, Context context, Long userIdParam) {
        // Check connection state and do not attempt to make a request if
        // connection is unavailable
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network, or one that is neither connected nor connecting, no request is
        // attempted.
        if (ni != null && ni.isConnectedOrConnecting()) {
            HttpParams httpParameters = new BasicHttpParams();
            // Both the connect timeout and the read timeout are 10 seconds, so one request can
            // block for up to about 20 seconds.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost(url);

            try {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                HttpParams p = new BasicHttpParams();
                Set<String> keys = params.keySet();
                for (Iterator<String> it = keys.iterator(); it.hasNext();) {
                    String key = it.next();
                    String value = params.get(key);
                    p.setParameter(key, value);
                    nvps.add(new BasicNameValuePair(key, value));
                }
                // Each map entry becomes a UTF-8 form field in the POST body.
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
                httpPost.setEntity(formEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                String body = readResponseBody(httpResponse);

                // A body of "Error" from readResponseBody is still passed to the parser.
                return DataParser.parseData(body, context, userIdParam);
            } catch (Exception e) {
                // Log & eat all Exceptions
                Log.e("MintLog", "Request exception: " + e.getMessage());
            } finally {
                // Always abort the request
                httpPost.abort();
            }
        }

        // Reached both when there is no network and when any exception was caught above.
        Log.e("MintLog", "Error making request or getting connection - returning NO_CONNECTION_DETECTED");
        ResponseDTO response = new ResponseDTO();
        response.setStatus(MintResponseStatus.NO_CONNECTION_DETECTED);
        return response;
    }

    /**
     * Polls every 5 seconds until the server reports that all logins are done or 60 requests have
     * been made. That is at most 59 sleeps, about 295 seconds, plus up to 20 seconds of timeouts
     * per request. An invalid token, no connection or an unavailable server ends polling at once
     * with that status, and turns the progress indicator off as the end of polling does.
     */
    private static MintResponseStatus poll(Context context, Handler handler) {
        // The same parameter map is sent on every poll request.
        Map<String, String> params = WebService.getLoginTokens(context);
        params.put("dataType", "pollFiLogin");
        boolean poll = true;
        int numRequests = 0;
        // Starts at 0, so polls that report 0 logins done trigger no data pull or progress
        // message.
        Integer lastNumberDone = 0;

        while (poll) {

        	// Set on every loop pass, so the indicator stays on even if another call switched it
        	// off between polls.
        	MintBaseActivity.progressWrapper.getInstance().setProgress(true);
        	
            numRequests++;
            String url = MintProperties.getBaseUrl(context) + "mobilePoll.xevent";
            ResponseDTO response = WebService.makeRequest(url, params, context, true);

            MintResponseStatus mrs = response.getStatus();
            if (mrs == MintResponseStatus.USER_HAS_INVALID_TOKEN_DATA_DELETED
                    || mrs == MintResponseStatus.NO_CONNECTION_DETECTED
                    || mrs == MintResponseStatus.SERVER_UNAVAILABLE) {
                MintBaseActivity.progressWrapper.getInstance().setProgress(false);
                return mrs;
            }
            
            if (response.getNumFiLoginsDoneRefreshing() != null
                    && response.getNumFiLoginsDoneRefreshing().equals(
                            response.getNumTotalFiLoginsRefreshing())) {
                poll = false;
                if (enableDebug) Log.d("MintLog", "All fiLogins are done refreshing");
            } else if (numRequests >= 60) {
                poll = false;
                if (enableDebug) Log.d("MintLog", "Reached max # of polls (" + numRequests + "), no longer polling");
            } else {
                // For example, 1 done of 3 gives "1 out of 3 accounts updated...".
                String msg = response.getNumFiLoginsDoneRefreshing() + " out of " + response.getNumTotalFiLoginsRefreshing() + " accounts updated...";
                if (enableDebug) { 
            		Log.d("MintLog", msg);
            	}
                
                // A data pull and a progress message happen only when the count of finished logins
                // has changed since the last pull, so repeated identical counts cost just one poll
                // request each.
                if (response.getNumFiLoginsDoneRefreshing() != null
                        && !response.getNumFiLoginsDoneRefreshing().equals(lastNumberDone)) {
                    // Changes to the user data detected - do a pull on data
                    getUserData(context, MintSharedPreferences.getUserId(context),
                            "login");
                    lastNumberDone = response.getNumFiLoginsDoneRefreshing();
                    sendHandlerMessage(handler, MintService.UPDATE_PROGRESS, msg);
                }
            }

            if (poll) {
                try {
                    // Sleeps 5 seconds between polls and never after the last one.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // An interrupt only cuts this wait short; polling goes on.
                    Log.e("MintLog", "Error sleeping ???");
                }
            }
        }
        MintResponseStatus finalStatus = null;
        // With only one poll request, no final pull is made and null is returned, which
        // refreshUserData treats as a cue to use its own first status.
        if (numRequests > 1) {
            ResponseDTO r = getUserData(context, MintSharedPreferences.getUserId(context), "login");
            finalStatus = r.getStatus();
        }
        MintBaseActivity.progressWrapper.getInstance().setProgress(false);
        return finalStatus;
    }
    
    public static MintResponseStatus pullUserData(Context context) {
    	// Pulls all data with the "login" refresh type for the stored user id. An invalid token
    	// wipes local data and opens the login screen.
    	ResponseDTO r = getUserData(context, MintSharedPreferences.getUserId(context), "login");
        MintResponseStatus status = r.getStatus();
        if (status == MintResponseStatus.USER_HAS_INVALID_TOKEN_DATA_DELETED) {
        	UserService.logoutUserLocally(context);
        }
        return status;
    }
    
    /**
     * Pulls all data, then, if poll is true, waits for the server's account logins to finish.
     * Progress text and refresh signals go to the handler when one is given. Returns the final
     * polling status when there is one, otherwise the first pull's status.
     */
    public static MintResponseStatus refreshUserData(Context context, Handler handler, Long userIdParam, String refreshType, boolean poll) {

    	// Widgets hear about the start before any network work, and each path below ends with
    	// either a failed or a refreshed notice.
    	MintService.notifyChange(context, "com.lorlemex.widget.datarefreshstarted");
    	
    	MintBaseActivity.progressWrapper.getInstance().setProgress(true);
    	
    	sendHandlerMessage(handler, MintService.UPDATE_PROGRESS, "Refreshing accounts...");

        ResponseDTO r = getUserData(context, userIdParam, refreshType);
        MintResponseStatus status = r.getStatus();
        if (status == MintResponseStatus.USER_HAS_INVALID_TOKEN_DATA_DELETED) {
        	UserService.logoutUserLocally(context);
        }
        
        // These failures turn the progress indicator off, notify the widgets and return before
        // polling. For an invalid token the local data has already been wiped above.
        if (status == MintResponseStatus.USER_HAS_INVALID_TOKEN_DATA_DELETED
        		|| status == MintResponseStatus.NO_CONNECTION_DETECTED
        		|| status == MintResponseStatus.VERSION_OBSOLETE
        		|| status == MintResponseStatus.SERVER_UNAVAILABLE) {
        	
    		MintBaseActivity.progressWrapper.getInstance().setProgress(false);
    		MintService.notifyChange(context, "com.lorlemex.widget.datarefreshfailed");
    		
    		return status;
        }
        
        // The first pull is already stored, so the UI is told to reload before polling begins.
        sendHandlerMessage(handler, MintService.REFRESH_DATA, null);
        
        // A deprecated version is only reported through the handler; the refresh goes on.
        if (r.getVersionStatus() != null && r.getVersionStatus() == MintConstants.VERSION_STATUS_DEPRECATED) {
            sendHandlerMessage(handler, MintService.VERSION_DEPRECATED, null);
        }
        
        status = poll ? poll(context, handler) : null; // Wait for polling and resubmit below
        // Sent again after polling so that the UI shows any data pulled while polling.
        sendHandlerMessage(handler, MintService.REFRESH_DATA, null);
        
        // The date is recorded after polling, whatever status polling returned.
        MintSharedPreferences.setLastUpdateDate(context, new Date());
        
        sendHandlerMessage(handler, MintService.UPDATE_PROGRESS, "Last updated: "+MintFormatUtils.formatLastUpdatedString(MintSharedPreferences.getLastUpdateDate(context)));
        
        MintService.notifyChange(context, "com.lorlemex.widget.datarefreshed");
        
        // poll returns null after a single request, and no poll runs when poll is false, so the
        // first pull's status is used then.
        return (status != null) ? status : r.getStatus();
    }

    public static ResponseDTO registerUser(String email, String password,
            Context context) {
        // Built without getLoginTokens because the user has no token yet.
        Map<String, String> params = new HashMap<String, String>();
        if (MintProperties.isDemo(context)) {
            // In demo mode only the demo flag is sent, and email and password are ignored.
            params.put("demo", "true");
        } else {
            params.put("username", email);
            params.put("password", password);
        }

        params.put("deviceName", android.os.Build.DEVICE);
        params.put("deviceModel", android.os.Build.MODEL);
        params.put("deviceLocalModel", android.os.Build.PRODUCT);
        params.put("deviceSysName", android.os.Build.DISPLAY);
        params.put("deviceSysVersion", android.os.Build.VERSION.RELEASE);
        params.put("deviceUniq", getDeviceId(context));

        params.put("protocol", MintProperties.getProtocol(context)); 
        params.put("version", MintProperties.getVersion(context));
        params.put("platform", "android");
        params.put("buildNumber", MintProperties.getBuildNumber(context));
        String url = MintProperties.getBaseUrl(context) + "mobileLogin.xevent";

        // Synchronous, so the caller gets the parsed registration status or a
        // NO_CONNECTION_DETECTED DTO.
        return makeRequest(url, params, context, true);
    }
    
    /**
     * Reads the entity line by line and ends each line with "\n". Any failure, including a missing
     * entity, yields the string "Error" instead of an exception.
     */
    private static String readResponseBody(HttpResponse httpResponse) {
        String body = null;
        InputStream entityStream = null;
        try {
            HttpEntity entity = httpResponse.getEntity();
            entityStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(entityStream));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            body = sb.toString();
            entityStream.close();
        } catch (Exception e) {
            // Leave, don't care
            body = "Error";
        }

        return body;
    }

    /**
     * A null handler makes every progress and refresh message a no-op, so callers without a UI can
     * pass null.
     */
    private static void sendHandlerMessage(Handler handler, int task, String message) {
        if (handler != null) {
            handler.sendMessage(MintService.createMessage(task, message));
        }
    }
    
    public static MintResponseStatus submitUserEmail(Context context, String email) {
        // Built without getLoginTokens, so no user id or token is sent with the email.
        Map<String, String> params = new HashMap<String, String>();
        params.put("protocol", MintProperties.getProtocol(context));  
        params.put("platform", "android");
        params.put("version", MintProperties.getVersion(context));
        params.put("buildNumber", MintProperties.getBuildNumber(context));
        params.put("deviceSysVersion", android.os.Build.VERSION.RELEASE);
        params.put("email", email);
        params.put("deviceUniq", getDeviceId(context));
        params.put("deviceName", android.os.Build.DEVICE);
        params.put("deviceModel", android.os.Build.MODEL);
        params.put("deviceLocalModel", android.os.Build.PRODUCT);
        String url = MintProperties.getBaseUrl(context) + "mobileSubmitEmail.xevent";

        ResponseDTO rs = makeRequest(url, params, context, true);

        // makeRequest with sync set always returns a DTO from performRequest, so the status can be
        // read directly.
        return rs.getStatus();
    }

    public static ResponseDTO updateTransaction(Map<String, String> params, Context context) {
        Map<String, String> loginParams = getLoginTokens(context);
        // The caller's fields are added last, so they replace any same-named login field.
        loginParams.putAll(params);
        String url = MintProperties.getBaseUrl(context) + "mobileUpdateTransaction.xevent";
        return makeRequest(url, loginParams, context, true);
    }
    
    /**
     * Runs performRequest off the UI thread for fire-and-forget calls. url and context must be set
     * before execute.
     */
    private class RequestTask extends AsyncTask<Map<String, String>, Void, ResponseDTO> {
        public String url;
        public Context context;

        @Override
        protected ResponseDTO doInBackground(Map<String, String>... uncastParams) {
            // Only the first map passed to execute is sent.
            Map<String, String> params = uncastParams[0];
            // The parsed result is discarded and null is returned, so onPostExecute always
            // receives null.
            performRequest(url, params, context, null);
            return null;
        }

        @Override
        protected void onPostExecute(ResponseDTO response) {
        }
    }

}

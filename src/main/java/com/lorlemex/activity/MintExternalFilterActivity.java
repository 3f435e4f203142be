/*
 * Routes an incoming intent by login and passcode state, then finishes itself. A logged-in user
 * with a passcode goes to the passcode login screen, carrying the same data and extras. A
 * logged-in user without one is routed by filterIntent. Anyone else goes to the login screen with
 * the same data and extras. filterIntent is static and takes a Context, so it can route an intent
 * from any context.
 */
package com.lorlemex.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorlemex.activity.base.MintBaseListActivity;
import com.lorlemex.service.UserService;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintSharedPreferences;

/**
 * Routes external links to the proper screen depending on the login state.
 */
public class MintExternalFilterActivity extends MintBaseListActivity {

    /**
     * Starts the screen matching the data and extras of the given intent.
     */
    public static final void filterIntent( Context context, Intent intent ) {
        Bundle bundle = intent.getExtras();
        Uri reqUri = intent.getData();
        // With neither data nor extras, opens the overview screen with "login" as the referring
        // source.
        if( reqUri == null && bundle == null ){
            Intent i = new Intent();
            // With CLEAR_TOP, if the target is already in the task, the activities above it are
            // closed.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.setClassName("com.lorlemex", MintConstants.ACTIVITY_OVERVIEW );
            i.putExtra( MintConstants.BUNDLE_OVERVIEW_REFERRING_SOURCE,
                        "login" );
            context.startActivity(i);
        } else {
            Intent i = new Intent();
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The default target is the transaction detail screen with the request URI; the checks
            // below may change the class.
            i.setClassName("com.lorlemex", MintConstants.ACTIVITY_TXN_DETAIL);
            i.setData(reqUri);
            if ( bundle != null ) {
                // getLong returns 0 when no transaction id is present.
                Long txnId = bundle.getLong(MintConstants.BUNDLE_TXN_DETAIL_TXNID);
                String accountTypeSource = bundle.getString(".accountTypeSource");
                // Global search keeps the detail screen and forwards the id and source; a widget
                // source goes to settings; any other source keeps the default.
                if ("GLOBAL_SEARCH".equals(accountTypeSource)) {
                    i.setClassName("com.lorlemex", MintConstants.ACTIVITY_TXN_DETAIL );
                    i.putExtra( MintConstants.BUNDLE_TXN_DETAIL_TXNID, txnId);
                    i.putExtra( ".accountTypeSource",  accountTypeSource);
                } else if (".accountTypeSource.Widget".equals(accountTypeSource) ) {
                    i.setClassName("com.lorlemex", MintConstants.ACTIVITY_SETTINGS_LIST );
                    i.putExtra(".accountTypeSource", accountTypeSource );
                }
            } // end if
            // Checked last, so a URI equal to the settings URI overrides any target chosen from
            // the extras.
            if ( reqUri != null ) {
                Uri  settingsUri = Uri.parse("lorlemex.com://settings/"); 
                if (reqUri.equals(settingsUri)) {
                    i.setClassName("com.lorlemex", MintConstants.ACTIVITY_SETTINGS_LIST );
                }
            }
            context.startActivity(i);
        }
    }    

    /**
     * onCreate
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = getIntent().getExtras();

        boolean loginStatus = UserService.isLoggedIn( this );
        if(loginStatus && MintSharedPreferences.isPasscodeEnabled(this)){

            Intent i = new Intent();
            i.setClassName("com.lorlemex", MintConstants.ACTIVITY_PASSCODE_LOGIN);
            Uri requestUri = getIntent().getData();
            i.setData( requestUri );
            // Hands the original extras to the next screen so it can route the request after
            // login.
            i.replaceExtras( bundle );
            startActivity(i);
            // Finishing removes this routing screen from the back stack.
            finish();
        } else if(loginStatus){
            filterIntent( this, getIntent() );
            finish();        
        } else {
            Intent i = new Intent();
            i.setClassName("com.lorlemex", MintConstants.ACTIVITY_LOGIN );
            Uri requestUri = getIntent().getData();
            i.setData( requestUri );
            i.replaceExtras( bundle );
            startActivity(i);
            finish();        
        }   
    }

    /**
     * refreshActivity
     * 
     * @see com.lorlemex.activity.base.MintBaseListActivity#refreshActivity()
     */
    @Override
    public void refreshActivity() {
        // Place holder method.

    }
}

/*
 * Hosts two tabs, each running one of the cash-flow list activities inside the tab host, with a
 * bold label and an icon. The category tab is added first, then the merchant tab. Both
 * refreshActivity and onResume add nothing beyond the base class.
 */
package com.lorlemex.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.TabHost;

import com.lorlemex.R;
import com.lorlemex.activity.base.MintBaseTabActivity;

public class MintCashFlowTabActivity extends MintBaseTabActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        final TabHost tabHost = getTabHost();

        Resources res = getResources(); // Resource object to get Drawables

        // Create an Intent to launch an Activity for the tab (to be reused)
        Drawable d;
        // One builder serves both labels; the bold span covers the whole of its text.
        SpannableStringBuilder tabName = new SpannableStringBuilder( "Category" );
        d = res.getDrawable( R.drawable.tab_header_category );
        tabName.setSpan( new StyleSpan( Typeface.BOLD ),
                         0,
                         tabName.length(),
                         Spannable.SPAN_INCLUSIVE_INCLUSIVE );
        // The intent launches the category list as the tab's content.
        Intent intent = new Intent(this, MintCashFlowCategoryListActivity.class );
        tabHost.addTab(tabHost.newTabSpec("tab1")
                .setIndicator( tabName, d )
                .setContent( intent ));

        // The same builder is overwritten with the second label rather than a new one being
        // created.
        tabName.replace( 0, tabName.length(), "Merchant" );
        d = res.getDrawable( R.drawable.tab_header_merchant );
        intent = new Intent(this, MintCashFlowMerchantListActivity.class );
        // The tags identify the tabs within this host.
        tabHost.addTab(tabHost.newTabSpec("tab2")
                .setIndicator(tabName, d )
                .setContent(intent));
    }

    @Override
    public void refreshActivity() {
    }

    @Override
    protected void onResume() {
        super.onResume();        
    }
}

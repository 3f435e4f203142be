/*
 * Handles search intents: a view action whose data holds a transaction id opens the external
 * filter screen, tagged as a global search, and this activity closes. Search actions do nothing.
 */
package com.lorlemex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorlemex.util.MintConstants;

public class SearchableTransactions extends Activity {
	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    final Intent intent = getIntent();
	    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
	      String transactionId = intent.getDataString();
	      
	      Intent i = new Intent();
	      i.setClassName("com.lorlemex", MintConstants.ACTIVITY_EXT_FILTER);
	      // new Long throws NumberFormatException if the data string is not numeric.
	      i.putExtra(MintConstants.BUNDLE_TXN_DETAIL_TXNID, new Long(transactionId));
	      i.putExtra(".accountTypeSource", "GLOBAL_SEARCH");
	      startActivity(i);
	      finish();
	      
	    }
	    else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	      return;
	    }
	  }
}

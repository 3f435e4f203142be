package com.lorlemex.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.lorlemex.R;
import com.lorlemex.util.MintSharedPreferences;

/**
 * Lets the user pick a light or dark widget style before the widget is placed. The host keeps the
 * widget only if this activity finishes with RESULT_OK.
 */
public class MintAppWidgetConfigure extends Activity {
	
	final static String TAG = "MintAppWidgetConfigure";
	
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Set the result to CANCELED.  This will cause the widget host to cancel
	    // out of the widget placement if they press the back button.
	    setResult(RESULT_CANCELED);
	    
	    // Set the view layout resource to use.
	    setContentView(R.layout.mint_appwidget_configure);

	    // Set the background wallpaper
	    
	    Drawable wallpaperDrawable = this.getBaseContext().getWallpaper();
		RelativeLayout configureLayout = (RelativeLayout) findViewById(R.id.ConfigureLayout);
		configureLayout.setBackgroundDrawable(wallpaperDrawable);
		
		// Bind the button's click listener
	    findViewById(R.id.SetStyleButton).setOnClickListener(mOnClickListener);
	    // Tapping a preview image only checks its radio button. Any other click handled here
	    // stores the checked style, and only SetStyleButton also places the widget.
	    findViewById(R.id.LightWidgetImage).setOnClickListener(mOnClickListener);
		findViewById(R.id.DarkWidgetImage).setOnClickListener(mOnClickListener);
	    
	    // Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The result is already RESULT_CANCELED, so the host drops the placement.
            finish();
        }
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	        final Context context = MintAppWidgetConfigure.this;

	        // Radio Group checked status
	        RadioGroup group = (RadioGroup)findViewById(R.id.Conf_RadioGroup);
		    int radioButtonId = group.getCheckedRadioButtonId();
	        
		    if (v.equals(findViewById(R.id.LightWidgetImage))) {
		    	group.check(R.id.RadioButton01);
		    }
		    else
		    if (v.equals(findViewById(R.id.DarkWidgetImage))) {
		    	group.check(R.id.RadioButton02);
		    } else {
		    	// Store the style selected in the Radio Group
		    	if ((radioButtonId == R.id.RadioButton01) || (radioButtonId == R.id.LightWidgetImage)) {
		    		// These two strings must match the values the provider compares against. If no
		    		// radio button is checked, the previously stored type is kept.
		    		MintSharedPreferences.setWidgetType(context, "light_widget_type");
		    	} else if ((radioButtonId == R.id.RadioButton02) || (radioButtonId == R.id.DarkWidgetImage)) {
		    		MintSharedPreferences.setWidgetType(context, "dark_widget_type");
		    	}
		    	
		    	
		    	if (v.equals(findViewById(R.id.SetStyleButton))) {
		    	
			        // Push widget
		    		
			        MintAppWidgetProvider widgetProvider = MintAppWidgetProvider.getInstance();
			        
			        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			        RemoteViews views;
			        
				    if (MintSharedPreferences.getWidgetType(context).equals("light_widget_type")) {
				    	views = new RemoteViews(context.getPackageName(), R.layout.mint_appwidget_nologin);
				    } else {
				    	views = new RemoteViews(context.getPackageName(), R.layout.mint_appwidget_nologin_dark);
				    }
		
			    	// Pushes the chosen not-logged-in layout at once, then runs the provider's
			    	// regular update for this one id.
			    	appWidgetManager.updateAppWidget(mAppWidgetId, views);		    	
			        widgetProvider.onUpdate(context, appWidgetManager, new int[] { mAppWidgetId });
		
					// Make sure we pass back the original appWidgetId
		            Intent resultValue = new Intent();
		            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		            // The host only keeps the widget if the same id comes back in
		            // EXTRA_APPWIDGET_ID with RESULT_OK.
		            setResult(RESULT_OK, resultValue);
		            
		            finish();
		    	}
		    }
	    }
    };

}

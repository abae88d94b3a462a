/*
 * Lets the user confirm a newly placed app widget and hands the widget host the result. onCreate
 * first records a cancelled result, then reads the widget id from the launching intent and closes
 * straight away if the id is invalid; the OK button replaces the result with RESULT_OK plus that
 * id and closes the screen.
 */
package it.lannorio.fastnewsreader.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import it.lannorio.fastnewsreader.R;

/**
 * class to configure the app widgets
 */
public class ConfigureWidget extends Activity { 
	private int mAppWidgetId;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
	    
		// Set before anything else so that leaving the screen any other way reports cancellation
		// to the host.
		setResult(RESULT_CANCELED);
	    
		setContentView(R.layout.widget_configure);
	    
		Button configOkButton = (Button) findViewById(R.id.okconfig);
		configOkButton.setOnClickListener(new View.OnClickListener() { 
  		
			@Override
			public void onClick(View v) { 
				Context context = ConfigureWidget.this;
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        
				setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
				ConfigureWidget.this.finish();
			}
		});
	    
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) { 
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
		}
	    
		// With no extras the field keeps its default 0, which equals INVALID_APPWIDGET_ID, so that
		// case also ends here.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { 
			finish();
		}
	}
}

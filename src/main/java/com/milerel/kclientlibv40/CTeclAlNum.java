/*
 * Runs a text-entry dialog driven by Intent extras: initial text, title, button captions, maximum
 * length, and password and multi-line flags. The OK button and the keyboard's Done action both put
 * the text into extra "m_texto" on the launching intent and finish with RESULT_OK. Clear empties
 * the field, and Cancel or leaving any other way reports RESULT_CANCELED. onResume focuses the
 * field and asks for the soft keyboard after a short delay.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cds.CDS.ePickingLite.R;

public class CTeclAlNum extends Activity {
	EditText editText = null;
	/**
	 * Used only when the caller passes no "m_maxCar" extra; onCreate replaces it with the extra's
	 * value.
	 */
	int maxLength = 10000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the window being created.
		this.setTheme(android.R.style.Theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cteclalnum);
		final Intent inIntent = getIntent();
		
		editText = (EditText)findViewById(R.id.CTeclAlNum_Edit);
		Button btn = (Button)findViewById(R.id.CTeclAlNum_btnOK);
		btn.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Returning the launching intent gives the caller back its own extras together
        		// with "m_texto".
        		Intent intent = getIntent();			
				intent.putExtra("m_texto", editText.getText().toString());
				CTeclAlNum.this.setResult(Activity.RESULT_OK, intent);
				finish();
        	}
        });
		// An empty caption extra keeps the layout's caption for the button; the same rule applies
		// to Clear and Cancel below.
		String s = inIntent.getStringExtra("m_kbTranslationOk");
		if (!s.equals("")) btn.setText(s);
		
		btn = (Button)findViewById(R.id.CTeclAlNum_btnClear);
		btn.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		editText.setText("");
        		editText.requestFocus();
        	}
        });
		s = inIntent.getStringExtra("m_kbTranslationClear");
		if (!s.equals("")) btn.setText(s);
		
		btn = (Button)findViewById(R.id.CTeclAlNum_btnCancel);
		btn.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		CTeclAlNum.this.setResult(Activity.RESULT_CANCELED, getIntent());
        		finish();
        	}
        });
		s = inIntent.getStringExtra("m_kbTranslationCancel");
		if (!s.equals("")) btn.setText(s);
		
		setTitle(inIntent.getStringExtra("m_title"));
		maxLength = inIntent.getIntExtra("m_maxCar", 10000);
		
		// The filter also applies to the initial text set further down, so that text is limited to
		// maxLength characters as well.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		
		// The flags are combined with OR; for example, both extras true gives TYPE_CLASS_TEXT with
		// the password variation and the multi-line flag.
		int inputType = InputType.TYPE_CLASS_TEXT;
		if (inIntent.getBooleanExtra("m_password", false)) inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		if (inIntent.getBooleanExtra("m_multiLine", false)) inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;		
		editText.setInputType(inputType);

		editText.setOnEditorActionListener(new OnEditorActionListener() { 
		    @Override 
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	// Only the Done action accepts the text; returning false for other actions leaves
		    	// them to the default handling.
		    	if (actionId == EditorInfo.IME_ACTION_DONE) {   
	        		Intent intent = getIntent();			
	        		intent.putExtra("m_texto", editText.getText().toString());
	        		CTeclAlNum.this.setResult(Activity.RESULT_OK, intent);
	        		finish();
		            return true; 
		        }
		        return false;
		    }
		});
		
		// This default result makes leaving without OK or Cancel, for example with Back, report
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED, inIntent);
		
		editText.setText(getIntent().getStringExtra("m_texto"));
    	// With the initial text selected, the first keystroke replaces it instead of appending to
    	// it.
    	editText.selectAll();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Focus and the keyboard request are posted 200 ms later instead of being run inline
		// during onResume.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {  
			editText.requestFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.showSoftInput(editText, 0);
		  }
		}, 200);
	}
}

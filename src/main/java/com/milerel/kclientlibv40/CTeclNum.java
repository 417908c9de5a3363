/*
 * Runs a numeric entry dialog: the Intent extras set the initial value, the title and the button
 * captions, and choose integer-only, negative-allowed and password input. The OK button and the
 * keyboard's Done action share the same logic. For non-integer input they reformat the text with
 * CUtil.FormatDouble to "m_maxDecimais" decimals, put it in "m_valor" on the launching intent and
 * finish with RESULT_OK. Clear empties the field, and any other exit reports RESULT_CANCELED.
 * onResume focuses the field and asks for the soft keyboard after a short delay.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class CTeclNum extends Activity {
	EditText editText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setTheme(android.R.style.Theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cteclnum);
		final Intent inIntent = getIntent();
		
		editText = (EditText)findViewById(R.id.CTeclNum_Edit);
		Button btn = (Button)findViewById(R.id.CTeclNum_btnOK);
		btn.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent intent = getIntent();			
        		// When "m_inteiro" is false, the text is parsed with StringToDouble and rewritten
        		// with FormatDouble (width 19, "m_maxDecimais" decimals, default 0) before it is
        		// returned, so the caller receives the formatted text rather than the typed text.
        		if (!intent.getBooleanExtra("m_inteiro", false)) {
        			editText.setText(CUtil.FormatDouble(CUtil.StringToDouble(editText.getText().toString()), 19, intent.getIntExtra("m_maxDecimais", 0), false));
        		}	
				intent.putExtra("m_valor", editText.getText().toString());
				CTeclNum.this.setResult(Activity.RESULT_OK, intent);
				finish();
        	}
        });
		// An empty caption extra keeps the layout's caption; the same rule applies to Clear and
		// Cancel below.
		String s = inIntent.getStringExtra("m_kbTranslationOk");
		if (!s.equals("")) btn.setText(s);
		
		btn = (Button)findViewById(R.id.CTeclNum_btnClear);
		btn.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		editText.setText("");
        		editText.requestFocus();
        	}
        });
		s = inIntent.getStringExtra("m_kbTranslationClear");
		if (!s.equals("")) btn.setText(s);
		
		btn = (Button)findViewById(R.id.CTeclNum_btnCancel);
		btn.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		CTeclNum.this.setResult(Activity.RESULT_CANCELED, getIntent());
        		finish();
        	}
        });
		s = inIntent.getStringExtra("m_kbTranslationCancel");
		if (!s.equals("")) btn.setText(s);
		
		setTitle(inIntent.getStringExtra("m_title"));
		
		// The flags are combined with OR; for example, "m_allowNegative" true and "m_inteiro"
		// false give TYPE_CLASS_NUMBER with both the signed and the decimal flags.
		int inputType = InputType.TYPE_CLASS_NUMBER;
		if (inIntent.getBooleanExtra("m_password", false)) inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
		if (inIntent.getBooleanExtra("m_allowNegative", false)) inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		if (!inIntent.getBooleanExtra("m_inteiro", false)) inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		editText.setInputType(inputType);
		
		editText.setOnEditorActionListener(new OnEditorActionListener() { 
		    @Override 
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	// This repeats the OK button's formatting and result steps, so a change to one
		    	// must be made to the other.
		    	if (actionId == EditorInfo.IME_ACTION_DONE) {   
		    		Intent intent = getIntent();			
		    		if (!intent.getBooleanExtra("m_inteiro", false)) {
		    			editText.setText(CUtil.FormatDouble(CUtil.StringToDouble(editText.getText().toString()), 19, intent.getIntExtra("m_maxDecimais", 0), false));
		    		}						
					intent.putExtra("m_valor", editText.getText().toString());
        			CTeclNum.this.setResult(Activity.RESULT_OK, intent);
        			finish();
		            return true; 
		        }
		        return false;
		    }
		});
		
		// This default result makes leaving without OK or Cancel, for example with Back, report
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED, inIntent);
		
		editText.setText(getIntent().getStringExtra("m_valor"));
    	// With the initial value selected, the first keystroke replaces it.
    	editText.selectAll();

    	// ADJUST_RESIZE resizes the window when the keyboard opens, and STATE_ALWAYS_VISIBLE asks
    	// for the keyboard to be shown when the window gets focus.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    			|WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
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

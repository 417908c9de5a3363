/*
 * Edits the synchronization server settings and terminal code stored in tables MFSYN and MFTER of
 * CDadosCarregados.terminalDb. onCreate wires the Cancel and Save buttons, then calls
 * loadSettings(1), which fills the fields from the MFSYN row whose SYNNUM is 1, or from defaults,
 * and reads the terminal code from MFTER. Save calls saveSettings(1), which deletes and re-inserts
 * those rows through one DbCursor, commits, updates CDadosCarregados.terminalId and begins a new
 * transaction. The activity closes with RESULT_FIRST_USER only when every step succeeded; a
 * database error shows a message and leaves the dialog open.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cds.CDS.ePickingLite.R;

public class CSincronizarServerDlg extends Activity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.csincronizarserverdlg);
	    
	    findViewById(R.id.CSincronizarServerDlg_ButtonCancel).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Cancel writes nothing to the database and reports RESULT_CANCELED to the caller.
	        	setResult(Activity.RESULT_CANCELED);
	        	finish();
	        }
	    });
	    
	    findViewById(R.id.CSincronizarServerDlg_ButtonSave).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// On failure saveSettings has already shown the error, so the dialog stays open
	        	// and the user can correct the fields and try again.
	        	if (saveSettings(1)) {
	        		setResult(Activity.RESULT_FIRST_USER);
	        		finish();
	        	}
	        }
	    });
	    
		// Uses the same SYNNUM value (1) that Save writes, so the row that is loaded is the row
		// that gets replaced.
		loadSettings(1);
	}
	
	void loadSettings(int syncType) {
		((TextView)findViewById(R.id.CSincronizarServerDlg_EditServer)).setHint("MISCommunicator Address");
		((TextView)findViewById(R.id.CSincronizarServerDlg_EditPort)).setHint("MISCommunicator Port");
		
		// The getString indexes below depend on this column order: 1 is SYNPRT, 7 is SYNTMO, 8 is
		// SYNTNT, 13 is SYNSRV, 17 is SYNMPW and 19 is SYNENC.
		String sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNREC, SYNALT, SYNNOM, "+
			"SYNSRV, SYNTEL, SYNUSR, SYNPWD, SYNMPW, SYNCMG, SYNENC From MFSYN Where SYNNUM=" + CUtil.IntToString(syncType);
		DbCursor generalCursor = new DbCursor(CDadosCarregados.terminalDb);
		// On a read error the cursor is closed and every field, including the terminal code, keeps
		// its layout value.
		if (!generalCursor.execute(sql)) {
	    	CUtil.showMessage("", "Error reading table MFSYN!\r\n" + generalCursor.errorMessage, this);
	    	generalCursor.close();
	    	return;
		}
    	generalCursor.moveFirst();
		// With no row for this sync type, the defaults are an empty server, port 9000, timeout 10,
		// 3 tries, an empty password and the checkbox off; otherwise the stored password is
		// decrypted with the same key and flag that saveSettings uses to encrypt it.
		if (generalCursor.isEof()) {
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditServer)).setText("");
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditPort)).setText("9000");
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditTimeout)).setText("10");
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditTries)).setText("3");
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditPassword)).setText("");
			((CheckBox)findViewById(R.id.CSincronizarServerDlg_CheckEncrypted)).setChecked(false);
		} else {
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditServer)).setText(generalCursor.getString(13));
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditPort)).setText(generalCursor.getString(1));
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditTimeout)).setText(generalCursor.getString(7));
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditTries)).setText(generalCursor.getString(8));
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditPassword)).setText(CUtil.Decrypt(generalCursor.getString(17), CDadosCarregados.projectKey, true));
			((CheckBox)findViewById(R.id.CSincronizarServerDlg_CheckEncrypted)).setChecked(CUtil.StringToInt(generalCursor.getString(19))==1);
		}

		// The same cursor is reused for a second query: the terminal code is TERVAL of parameter
		// 'COD', and "1" is used when that row is missing.
		if (!generalCursor.execute("Select TERVAL From MFTER Where TERPAR='COD'")) {
	    	CUtil.showMessage("", "Error reading table MFTER!\r\n" + generalCursor.errorMessage, this);
	    	generalCursor.close();
	    	return;
		}
    	generalCursor.moveFirst();
		if (generalCursor.isEof())
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditTerminal)).setText("1");
		else
			((TextView)findViewById(R.id.CSincronizarServerDlg_EditTerminal)).setText(generalCursor.getString(0));
		
		generalCursor.close();
	}
	
	/**
	 * Returns true only when all four statements, the commit and the new transaction succeed; each
	 * failure closes the cursor and returns false after showing the message.
	 */
	boolean saveSettings(int syntyp) {
   		String server = String.valueOf(((TextView)findViewById(R.id.CSincronizarServerDlg_EditServer)).getText());
   		String porta = String.valueOf(((TextView)findViewById(R.id.CSincronizarServerDlg_EditPort)).getText());
   		String timeout = String.valueOf(((TextView)findViewById(R.id.CSincronizarServerDlg_EditTimeout)).getText());
   		String tries = String.valueOf(((TextView)findViewById(R.id.CSincronizarServerDlg_EditTries)).getText());
   		// The password is stored encrypted with CDadosCarregados.projectKey, and loadSettings
   		// reverses this with CUtil.Decrypt.
   		String password = CUtil.encryptString(String.valueOf(((TextView)findViewById(R.id.CSincronizarServerDlg_EditPassword)).getText()), CDadosCarregados.projectKey, true);
   		boolean compactar = ((CheckBox)findViewById(R.id.CSincronizarServerDlg_CheckEncrypted)).isChecked();
   		// The checkbox drives two columns: checked writes SYNENC as anexos ("1") and SYNACL as
   		// '1', and unchecked writes 0 and '0'; loadSettings reads SYNENC back to set the checkbox.
   		String dados = compactar ? "1" : "0"; 
   		String anexos = "1";
   		
		// Empty numeric fields become "0", and each value is then passed through StringToInt and
		// IntToString, so only CUtil's integer text reaches the unquoted numeric SQL values.
		if (porta.equals("")) porta = "0";
		if (timeout.equals("")) timeout = "0";
		if (tries.equals("")) tries = "0";
		porta = CUtil.IntToString(CUtil.StringToInt(porta));
		timeout = CUtil.IntToString(CUtil.StringToInt(timeout));
		tries = CUtil.IntToString(CUtil.StringToInt(tries));
		   		
   		DbCursor generalCursor = new DbCursor(CDadosCarregados.terminalDb);
		// The row is replaced by a delete followed by an insert; the insert fixes SYNTIP at 3 and
		// sets only the listed columns, so the other MFSYN columns read by loadSettings are not
		// supplied.
		if (!generalCursor.execute("Delete From MFSYN Where SYNNUM=" + CUtil.IntToString(syntyp))) {
	    	CUtil.showMessage("", "Error updating table MFSYN!\r\n" + generalCursor.errorMessage, this);
			generalCursor.close();
			return false;
		}
		
		// Single quotes in text values are doubled so they stay inside the SQL string literal
		if (!generalCursor.execute("Insert Into MFSYN(SYNNUM, SYNTIP, SYNPRT, SYNTMO, SYNTNT, SYNSRV, SYNMPW, SYNENC, SYNACL) "+
					"Values("+CUtil.IntToString(syntyp) + ", 3, " + porta + ", " + timeout + ", " + tries + ", '" + 
					server.replace("'", "''") + "', '" + password + "', " + (!compactar ? "0" : anexos) + ", '" + dados + "')")) {
	    	CUtil.showMessage("", "Error updating table MFSYN!\r\n" + generalCursor.errorMessage, this);
			generalCursor.close();
			return false;
		}
		
		// The terminal code is replaced in the same way, with the text field's single quotes
		// doubled in the insert below.
		if (!generalCursor.execute("Delete From MFTER Where TERPAR='COD'")) {
	    	CUtil.showMessage("", "Error updating table MFTER!\r\n" + generalCursor.errorMessage, this);
			generalCursor.close();
			return false;
		}
		
		if (!generalCursor.execute("Insert Or Replace Into MFTER(TERPAR, TERVAL) "+
					"Values('COD', '" + ((TextView)findViewById(R.id.CSincronizarServerDlg_EditTerminal)).getText().toString().replace("'", "''") + "')")) {
	    	CUtil.showMessage("", "Error updating table MFTER!\r\n" + generalCursor.errorMessage, this);
			generalCursor.close();
			return false;
		}
		
		// The commit comes only after all four statements succeed, because any earlier failure
		// returns before this point.
		if (!generalCursor.commit()) {
	    	CUtil.showMessage("", "Error updating table MFSYN!\r\n" + generalCursor.errorMessage, this);
			generalCursor.close();
			return false;
		}
		
		// The in-memory terminal id changes only after the commit has succeeded.
		CDadosCarregados.terminalId = String.valueOf(((TextView)findViewById(R.id.CSincronizarServerDlg_EditTerminal)).getText());
		
		// A failure here still returns false, even though the settings have already been
		// committed.
		if (!generalCursor.beginTransaction()) {
	    	CUtil.showMessage("", "Error updating table MFSYN!\r\n" + generalCursor.errorMessage, this);
			generalCursor.close();
			return false;
		}
		
		generalCursor.close();
		return true;		
	}
}

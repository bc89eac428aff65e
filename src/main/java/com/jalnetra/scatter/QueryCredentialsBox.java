/*
 * Builds a two-tab dialog for signing up or signing in and forwards the chosen action to a
 * CredentialsRunnable. The sign-up tab is added first and the sign-in tab second, so canRun and
 * run treat tab index 1 as sign-in and any other index as sign-up. The OK button's enabled state
 * is recomputed through canRun when the dialog is shown, on each text edit, on the terms checkbox
 * and on tab changes. The keyboard Done action on either password field starts the request
 * directly when canRun allows it.
 */
package com.jalnetra.scatter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalnetra.scatter.util.MessageBox;
import com.jalnetra.scatter.util.PreExistingViewFactory;

import java.util.regex.Pattern;

/** A message box to input email address and password. */
public class QueryCredentialsBox extends MessageBox {

	/**
	 * Decides whether the input is acceptable and performs the request; it is set once, in the
	 * constructor.
	 */
	private final CredentialsRunnable done;

	public QueryCredentialsBox(CredentialsRunnable done)
	{
		this.done = done;
	}
	
	@Override
	public Dialog buildDialog(final Activity a)
	{
		final String termsUrl = "http://www.files-app.example/terms.html";
		LayoutInflater li = LayoutInflater.from(a);
		// The tab container comes from its own layout; each page is inflated separately and handed
		// to its tab as an already built view.
		View view = li.inflate(R.layout.messagebox_tabs, null);
		
		final TabHost tabs = (TabHost)view.findViewById(R.id.messageboxTabhost);
		tabs.setup();
		
		View signupPage = li.inflate(R.layout.messagebox_signup, null);      
		TabHost.TabSpec signupTab = tabs.newTabSpec("Tab1");
		signupTab.setIndicator(a.getResources().getString(R.string.signup));
		signupPage.setId(101);
		signupTab.setContent(new PreExistingViewFactory(signupPage));
		tabs.addTab(signupTab);
		
		View signinPage = li.inflate(R.layout.messagebox_signin, null);      
		TabHost.TabSpec signinTab = tabs.newTabSpec("Tab2");
		signinTab.setIndicator(a.getResources().getString(R.string.signin));
		signinPage.setId(102);
		signinTab.setContent(new PreExistingViewFactory(signinPage));
		tabs.addTab(signinTab);
		
		final EditText signinEmailInput = (EditText)signinPage.findViewById(R.id.signinEmail);
		final EditText signinPasswordInput = (EditText)signinPage.findViewById(R.id.signinPassword);
		final EditText signupEmailInput = (EditText)signupPage.findViewById(R.id.signupEmail);
		final EditText signupPasswordInput = (EditText)signupPage.findViewById(R.id.signupPassword);
		final CheckBox termsCheckbox = (CheckBox)signupPage.findViewById(R.id.signupTermsCheckbox);

		// Both email fields are filled before any text watcher is attached, so this triggers no
		// enable check; the check for the pre-filled text happens when the dialog is shown.
		signupEmailInput.setText(getAccountEmail(a));
		signinEmailInput.setText(getAccountEmail(a));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setView(view)
		.setCancelable(true)
		.setPositiveButton(a.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The dialog closes before the request starts; the input is read from the view
				// references captured here.
				dialog.dismiss();
				run(done, tabs, signinEmailInput, signinPasswordInput, signupEmailInput, signupPasswordInput);
			}
		})
		.setNegativeButton(a.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
		    @Override
		    public void onShow(DialogInterface dialog)
		    {
		    }
		});
		
        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// Only the Done action is handled; returning false leaves the default editor
            	// handling in place, whether or not a request was started.
            	if(actionId==EditorInfo.IME_ACTION_DONE)
            	{
                	if(canRun(done, tabs, signinEmailInput, signinPasswordInput, signupEmailInput, signupPasswordInput, termsCheckbox))
                	{
                		dialog.dismiss();
                		QueryCredentialsBox.this.run(done, tabs, signinEmailInput, signinPasswordInput, signupEmailInput, signupPasswordInput);
                	}
            	}
            	return false;
            }
        };
		signinPasswordInput.setOnEditorActionListener(editorActionListener);
		signupPasswordInput.setOnEditorActionListener(editorActionListener);	
		
		// Re-evaluated after each change to any of the four fields, using the fields and rules of
		// the tab now shown.
		final TextWatcher tw = new TextWatcher() {
		    public void  onTextChanged(CharSequence s, int start, int before, int count) {
		    }
			public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void  afterTextChanged(Editable s) {                    
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setEnabled(canRun(done, tabs, signinEmailInput, signinPasswordInput, signupEmailInput, signupPasswordInput, termsCheckbox));
			}                         
		};
		signinEmailInput.addTextChangedListener(tw);
		signinPasswordInput.addTextChangedListener(tw);
		signupEmailInput.addTextChangedListener(tw);
		signupPasswordInput.addTextChangedListener(tw);
		
		String termsText = a.getResources().getString(R.string.agree, termsUrl);
		termsCheckbox.setText(Html.fromHtml(termsText));
		// Lets the link in the HTML agreement text respond to taps inside the checkbox label.
		termsCheckbox.setMovementMethod(LinkMovementMethod.getInstance());
		termsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setEnabled(canRun(done, tabs, signinEmailInput, signinPasswordInput, signupEmailInput, signupPasswordInput, termsCheckbox));
				}
		});
		// Switching tabs changes which fields and rules canRun applies, so the button state is
		// recomputed.
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setEnabled(canRun(done, tabs, signinEmailInput, signinPasswordInput, signupEmailInput, signupPasswordInput, termsCheckbox));
			}
		});
		// Sets the starting state of OK once the dialog's buttons exist, which also covers the
		// pre-filled email.
		dialog.setOnShowListener(new AlertDialog.OnShowListener() {
			  @Override
			  public void onShow(DialogInterface d) {
					Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setEnabled(canRun(done, tabs, signinEmailInput, signinPasswordInput, signupEmailInput, signupPasswordInput, termsCheckbox));
			    }
			});

		return dialog;
	}
	
	private boolean canRun(CredentialsRunnable done, TabHost tabs, final EditText signinEmailInput, final EditText signinPasswordInput, final EditText signupEmailInput, final EditText signupPasswordInput, final CheckBox termsCheckbox) 
	{
		boolean result;
		// Tab 1 is sign-in; sign-up also requires the terms checkbox. Inputs are trimmed, so a
		// password made only of spaces reaches the policy check as an empty string.
		if(tabs.getCurrentTab()==1)
			result = done.canRun(false, signinEmailInput.getText().toString().trim(), signinPasswordInput.getText().toString().trim());
		else
			result = termsCheckbox.isChecked() && done.canRun(true, signupEmailInput.getText().toString().trim(), signupPasswordInput.getText().toString().trim());
		return result;				
	}
	
	private void run(CredentialsRunnable done, TabHost tabs, final EditText signinEmailInput, final EditText signinPasswordInput, final EditText signupEmailInput, final EditText signupPasswordInput)
	{
		// Uses the same tab test and trimming as canRun, so the values sent are the ones that were
		// validated.
		if(tabs.getCurrentTab()==1)
			done.run(false, signinEmailInput.getText().toString().trim(), signinPasswordInput.getText().toString().trim());
		else
			done.run(true, signupEmailInput.getText().toString().trim(), signupPasswordInput.getText().toString().trim());
	}
	
	/**
	 * Returns the name of the first device account whose name matches the platform email pattern,
	 * or an empty string when none matches, which leaves the fields blank.
	 */
	private String getAccountEmail(Context context) 
	{
		String name = "";
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts) {
		    if (emailPattern.matcher(account.name).matches()) {
		        name = account.name;
		        break;
		    }
		}
		
		return name;
	}


	/**
	 * run performs the request for the chosen mode; canRun is called with the same trimmed values
	 * before each enable change and before each Done action.
	 */
	public interface CredentialsRunnable
	{
		public void run(boolean signup, String email, String password);
		public boolean canRun(boolean signup, String email, String password);
	}	
}

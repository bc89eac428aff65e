/*
 * Runs the sign-in or sign-up flow. It shows the credentials box, and when the user confirms, it
 * shows a progress dialog that cannot be cancelled and sends the request through the NetInterface.
 * Each outcome dismisses that dialog and, where needed, shows an info or error box.
 */
package com.jalnetra.scatter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.WindowManager;

import com.jalnetra.scatter.util.MessageBox;

public class QueryCredentials {

	public static void startSignInOrSignUp(final Activity activity) {
		MessageBox.showDialog(activity, new QueryCredentialsBox(new QueryCredentialsBox.CredentialsRunnable() {
			public void run(boolean signup, final String email, String password) {
				// Error boxes are titled with the action the user picked.
				final int resId;
				if(signup)
					resId = R.string.signup;
				else
					resId = R.string.signin;
				// The dialog is indeterminate and cannot be cancelled, so the user waits for one
				// of the listener methods below, each of which dismisses it before doing anything
				// else.
				final ProgressDialog pd = ProgressDialog.show(activity, null, activity.getResources().getString(resId), true, false);
				pd.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep the screen on while the request runs
				DataModel.instance.getNetInterface().signInOrSignUp(signup, email, password, new NetInterface.OnSignInOrSignUpListener()
				{
					// A successful sign-in needs no message; the dialog simply closes.
					public void OnSignInSuccess() {
						pd.dismiss();
					}
					
					public void OnSignUpSuccess() {
						pd.dismiss();
						MessageBox.showInfo(activity, R.string.signup, activity.getResources().getString(R.string.account_created, email));
					}
					
					public void OnSignUpSignInSuccess() {
						pd.dismiss();
						MessageBox.showInfo(activity, R.string.signup, activity.getResources().getString(R.string.signup_signin_instead));		
					}
					
					public void OnSignUpWithDuplicateEmail() {
						pd.dismiss();
						MessageBox.showError(activity, resId, activity.getResources().getString(R.string.error_duplicate_email, email));																		
					}
					
					public void OnSignInWithWrongEmailOrPassword() {
						pd.dismiss();
						MessageBox.showError(activity, resId, R.string.error_wrong_email_or_pw);						
					}
					
					public void OnServerFailureOrTimeout() {
						pd.dismiss();
						MessageBox.showError(activity, resId, R.string.error_server_failure);
					}
					
					public void OnProtocolMismatch() {
						pd.dismiss();
						MessageBox.showError(activity, resId, R.string.error_protocol_mismatch);						
					}	
				});					
			}
			
			// Gates both the OK button and the keyboard Done action: the password and the email
			// must each pass CredentialsPolicy.
			public boolean canRun(boolean signup, String email, String password) {
				return CredentialsPolicy.isAcceptablePassword(password) && CredentialsPolicy.isAcceptableEmail(email);
			}
			
		}));	
	}
}

/*
 * Bridges the app to a native networking library: Java calls go out through the native methods,
 * and results come back through the private callback methods. The callbacks post their work to a
 * Handler, so the connection list and listeners are touched on the thread that called init. init
 * must run first: it stores the context, creates the handler and list, configures the native side
 * and starts a background sign-in from stored credentials. Sign-in and sign-up results are matched
 * against the latest request ID so stale answers are dropped. Successful results are saved through
 * AppPreferences before listeners hear of them.
 */
package com.jalnetra.scatter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class NetInterface
{
	static
	{
		// Loads the native library behind every native method below; it runs once, when the class
		// is first used and before any instance exists.
		System.loadLibrary("scatterlib");
	}
	
	/**
	 * Receives the outcome of one signInOrSignUp call; several server results map to the same
	 * method, as traced in the result callbacks.
	 */
	public interface OnSignInOrSignUpListener
	{
		public void OnSignUpSuccess();
		public void OnSignUpSignInSuccess();
		public void OnSignInSuccess();
		public void OnSignUpWithDuplicateEmail();
		public void OnSignInWithWrongEmailOrPassword();
		public void OnServerFailureOrTimeout();
		public void OnProtocolMismatch();
	}
	
	/**
	 * Observer for changes in the connection list, the stored account and the network state; only
	 * one such listener is held at a time.
	 */
	public interface OnConnectionStatusChangedListener
	{
		public void OnConnectionOpened(NetConnection c);
		public void OnConnectionClosed(NetConnection c);
		public void OnEmailChanged();
		public void OnNetworkStateChanged();
	}
	
	/**
	 * Result strings that the sign-in callback compares with equals; any value not listed here
	 * makes it throw a RuntimeException.
	 */
	private static final String SIGNIN_SUCCESS = "signin_success";
	private static final String SIGNIN_ERROR_AUTHENTICATION_DENIED = "signin_error_authentication_denied";
	private static final String SIGNIN_ERROR_EMAIL_FREE = "signin_error_email_free";
	private static final String SIGNIN_ERROR_CONNECT = "signin_error_connect";
	private static final String SIGNIN_ERROR_SERVER = "signin_error_server";
	private static final String SIGNIN_ERROR_PROTOCOL_MISMATCH = "signin_error_protocol_mismatch";
	
	/**
	 * Result strings for the sign-up callback; as with sign-in, an unknown value throws.
	 */
	private static final String SIGNUP_SUCCESS = "signup_success";
	private static final String SIGNUP_SIGNEDIN_INSTEAD = "signup_signedin";
	private static final String SIGNUP_ERROR_EMAIL_EXISTS = "signup_error_email_exists";
	private static final String SIGNUP_ERROR_CONNECT = "signup_error_connect";
	private static final String SIGNUP_ERROR_SERVER = "signup_error_server";
	private static final String SIGNUP_ERROR_PROTOCOL_MISMATCH = "signup_error_protocol_mismatch";
	
	/**
	 * Live connections, with at most one entry per ID while entries are added only through
	 * callbackConnectionEstablished; getConnections hands out this same list.
	 */
	private List<NetConnection> connections;
	
	private Context context;
	private Handler handler;
	private OnSignInOrSignUpListener onSignInOrSignUpListener;
	private OnConnectionStatusChangedListener listener;
	/**
	 * Email of the request in flight; it is saved with the returned key on success, because the
	 * result callbacks receive only the key.
	 */
	private String tempSigninOrSignupEmail;
	
	/**
	 * Incremented for each new request and on cancel; a result is acted on only when its ID equals
	 * this value. Example: a request goes out with ID 1, the user cancels so the value becomes 2,
	 * and a late result carrying 1 is ignored.
	 */
	private int currentSignupOrSigninRequestId;
	
	/**
	 * Limits the upgrade toast to one showing per instance, however many background sign-ins
	 * report a protocol mismatch.
	 */
	private boolean protocolMismatchReported = false;
	
	public void init(Context context)
	{
		// Setup runs only while no context is held, so repeated calls are ignored; shutdown clears
		// the context, which lets a later init build a fresh list and configure the native side
		// again.
		if(this.context == null)
		{
			this.context = context;
			this.handler = new Handler();
			connections = new ArrayList<NetConnection>();
			// The handler and list are created before native setup and the background sign-in,
			// whose results are posted through the handler and may add to the list.
			init();
			maySigninInBackground();
		}
	}

	public void shutdown()
	{
		signout0();
		// The list is cleared directly, so no OnConnectionClosed is fired for the dropped
		// connections.
		connections.clear();
		this.context = null;
	}
	
	public void setOnConnectionStatusChangedListener(OnConnectionStatusChangedListener l)
	{
		this.listener = l;
	}
	
	public List<NetConnection> getConnections()
	{
		return connections;
	}
	
	public boolean hasConnections() {
		return connections.size() > 0;
	}
	
	/**
	 * True as soon as any connection reports isMobile; an empty list gives false.
	 */
	public boolean hasMobileConnections()
	{
		for(NetConnection conn:connections)
			if(conn.isMobile())
				return true;
		
		return false;
	}

	/**
	 * Ends the native session, drops all connections without per-connection close events, resets
	 * the stored account and only then reports the email change.
	 */
	public void signOut()
	{
		signout0();
		connections.clear();
		AppPreferences.setAccount(null, null);
		
		if(listener!=null)
			listener.OnEmailChanged();
	}
	
	/**
	 * Runs the native configuration again, so the native side receives the directory that
	 * createIncomingCacheDir returns now.
	 */
	public void reconfigureIncomingCacheDir() {
		init();
	}
	
	public void signInOrSignUp(boolean signup, String email, String password, OnSignInOrSignUpListener listener)
	{
		// Any current session is ended first; the listener and email are stored before the native
		// call, so a result that arrives later finds them.
		signout0();
		this.onSignInOrSignUpListener = listener;
		this.tempSigninOrSignupEmail = email;
		// Pre-increment gives this request the new current ID, so the callbacks accept its result
		// and any older in-flight result no longer matches.
		if(signup)
			signup0(email, password, ++currentSignupOrSigninRequestId);
		else
			signin0(email, password, ++currentSignupOrSigninRequestId);
	}
	
	public void cancelSigninOrSignup()
	{
		// Clearing the listener and bumping the ID make any result of the pending request fail the
		// match test in the callbacks, so it is dropped; signOut then resets the session and the
		// stored account.
		this.onSignInOrSignUpListener = null;
		this.tempSigninOrSignupEmail = null;
		currentSignupOrSigninRequestId++;
		signOut();
	}
	
	
	public void onNetworkStateChanged() {
		networkStateChanged0(); 
		
		// Notify connection users later:
		new Handler().post(new Runnable() {public void run() {
			if(listener!=null)
				listener.OnNetworkStateChanged();				
		}});
	}
	
	public void onUserActionOccured() {
		userActionOccured0();
	}	

	
	// ------------------
	// internal methods:
	// ------------------

	private native void init0(String deviceModel, String systemVersion, String appVersion, String receivedFilesDir);
	
	private void init()
	{
		// The device model, the OS release and a fixed app version describe this client to the
		// native side, along with the directory created for incoming files.
		String cacheDir = DataModel.instance.createIncomingCacheDir();
		this.init0(android.os.Build.MODEL, "Android " + android.os.Build.VERSION.RELEASE, "1.0", cacheDir);
	}
	
	private native void signin0(String email, String password, int requestId);
	private native void signinbackground0(String email, String keyStr);
	private native void signup0(String email, String password, int requestId);
	private native void networkStateChanged0();
	private native void userActionOccured0();
	private native void signout0();
	
	private void maySigninInBackground()
	{
		String email = AppPreferences.accountEmail();
		String keyStr = AppPreferences.accountKeyData();
		// A background sign-in starts only when both the stored email and the stored key are
		// non-empty; the sign-in callback treats request ID -1 as a background result.
		if(email.length() > 0 && keyStr.length() > 0)
			signinbackground0(email, keyStr);	
	}
	
	private void callbackLog(byte logLevel, String s)
	{
	 	// Only the 'E' and 'V' levels are written to the log; any other level byte is dropped
	 	// silently.
	 	switch(logLevel)
	 	{
	 	case 'E':
	 		Log.e("scatternet", s);
	 		break;
	 	case 'V':
	 		Log.v("scatternet", s);
	 		break;
	 	}
	}
	
	private boolean callbackIsMobileNetworkActive() {
		// True only when an active network exists and is of mobile type; it reads the stored
		// context, so init must have run.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE);
	}
	
	private void callbackSyncMessageReceived()
	{
		// Sync continues on the handler's thread, not on the thread that delivered the callback.
		handler.post(new Runnable() {public void run() {
			DataModel.instance.continueSync();				
		}});		
	}
	
	private void callbackConnectionEstablished(final String connectionID, final String deviceName, final String osName, final boolean isMobile, final boolean isInternet, final boolean isWorkstation) 
	{
		handler.post(new Runnable() {public void run() {
			// Any older entry with the same ID is removed first, which fires OnConnectionClosed
			// for it, so a reconnect shows as a close followed by an open and the list never holds
			// the ID twice.
			removeConnection(connectionID);
			NetConnection conn = new NetConnection(connectionID, deviceName, osName, isMobile, isInternet, isWorkstation);
			connections.add(conn);
			if(listener!=null)
				listener.OnConnectionOpened(conn);
		}});
	}	
	
	private void callbackSigninFinished(final String signinResult, final String keyData, final int requestId)
	{
		handler.post(new Runnable() {public void run()
		{		
			// Request ID -1 marks a background sign-in: a denied key signs the user out, a
			// protocol mismatch shows the upgrade toast once, and any other result throws.
			if(requestId == -1)
			{
				if(SIGNIN_ERROR_AUTHENTICATION_DENIED.equals(signinResult))
				{
					signOut();
				}
				else if(SIGNIN_ERROR_PROTOCOL_MISMATCH.equals(signinResult)) // client needs update:
				{
					// The context is checked because a result can arrive after shutdown has
					// cleared it.
					if(!protocolMismatchReported && context!=null) // report only once
					{
						protocolMismatchReported = true;
						Toast.makeText(context, R.string.scatter_needs_upgrade, Toast.LENGTH_LONG).show(); 
					}
				}
				else
				{
					throw new RuntimeException("Illegal bg signin result");
				}
			}
			else if(requestId == currentSignupOrSigninRequestId && onSignInOrSignUpListener!=null)
			{
				// The mapping is many to one: both authentication denied and an unregistered email
				// report a wrong email or password, and connect and server errors both report a
				// server failure.
				if(SIGNIN_SUCCESS.equals(signinResult))
				{
					// On success the account is stored and the data directory reconfigured before
					// either listener is told.
					AppPreferences.setAccount(tempSigninOrSignupEmail, keyData);
					DataModel.instance.reconfigureDataDir();
					onSignInOrSignUpListener.OnSignInSuccess();
					
					if(listener!=null)
						listener.OnEmailChanged();
				}
				else if(SIGNIN_ERROR_AUTHENTICATION_DENIED.equals(signinResult))
					onSignInOrSignUpListener.OnSignInWithWrongEmailOrPassword();
				else if(SIGNIN_ERROR_CONNECT.equals(signinResult))
					onSignInOrSignUpListener.OnServerFailureOrTimeout();
				else if(SIGNIN_ERROR_EMAIL_FREE.equals(signinResult))
					onSignInOrSignUpListener.OnSignInWithWrongEmailOrPassword();
				else if(SIGNIN_ERROR_SERVER.equals(signinResult))
					onSignInOrSignUpListener.OnServerFailureOrTimeout();
				else if(SIGNIN_ERROR_PROTOCOL_MISMATCH.equals(signinResult))
					onSignInOrSignUpListener.OnProtocolMismatch();
				else
					throw new RuntimeException("Illegal signin result");							
			}			
		}});
	}
	
	private void callbackSignupFinished(final String signupResult, final String keyData, final int requestId)
	{
		handler.post(new Runnable() {public void run()
		{		
			// Same staleness check as sign-in, with no background case, so a result with an old ID
			// or one that arrives after cancel is ignored.
			if(requestId == currentSignupOrSigninRequestId && onSignInOrSignUpListener!=null)
			{
				if(SIGNUP_SUCCESS.equals(signupResult)) {
					AppPreferences.setAccount(tempSigninOrSignupEmail, keyData);
					DataModel.instance.reconfigureDataDir();
					onSignInOrSignUpListener.OnSignUpSuccess();
					
					if(listener!=null)
						listener.OnEmailChanged();
				} else if(SIGNUP_SIGNEDIN_INSTEAD.equals(signupResult)) {
					// A sign-up that signed into an existing account instead stores the account
					// the same way but reports OnSignUpSignInSuccess.
					AppPreferences.setAccount(tempSigninOrSignupEmail, keyData);
					DataModel.instance.reconfigureDataDir();
					onSignInOrSignUpListener.OnSignUpSignInSuccess();
					
					if(listener!=null)
						listener.OnEmailChanged();
				} else if(SIGNUP_ERROR_EMAIL_EXISTS.equals(signupResult))
					onSignInOrSignUpListener.OnSignUpWithDuplicateEmail();
				else if(SIGNUP_ERROR_CONNECT.equals(signupResult))
					onSignInOrSignUpListener.OnServerFailureOrTimeout();
				else if(SIGNUP_ERROR_SERVER.equals(signupResult))
					onSignInOrSignUpListener.OnServerFailureOrTimeout();
				else if(SIGNUP_ERROR_PROTOCOL_MISMATCH.equals(signupResult))
					onSignInOrSignUpListener.OnProtocolMismatch();
				else
					throw new RuntimeException("Illegal signup result");							
			}			
		}});
	}

	protected void removeConnection(String connectionID) 
	{
		for(int i = 0; i < connections.size(); i++) 
		{
			NetConnection conn = connections.get(i);
			
			if(conn.getId().equals(connectionID)) 
			{
				// The post-decrement keeps the loop on the element that slid into slot i, so every
				// match is removed. Example: removing index 0 of [X, Y] sets i to -1, the loop
				// increment brings it back to 0, and Y is checked next.
				connections.remove(i--);
				
				if(listener!=null)
					listener.OnConnectionClosed(conn);
			}
		}
	}
	
	private void callbackConnectionClosed(final String connectionID) 
	{
		// Removal is posted to the handler so it runs on the same thread as the other list
		// changes.
		this.handler.post(new Runnable() {public void run() {
			removeConnection(connectionID);
		}});
	}

}

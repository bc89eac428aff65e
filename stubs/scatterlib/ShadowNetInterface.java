/*
 * Stand-in for scatterlib, the native library behind the app's NetInterface: a Robolectric shadow
 * that answers NetInterface's native methods from AccountService, the stand-in of the sign-in
 * service and of the account's other device. Results go back through NetInterface's own private
 * callback methods, as the native library gives them.
 */
package scatterlib;

import com.jalnetra.scatter.NetInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NetInterface.class)
public class ShadowNetInterface {

	@RealObject
	private NetInterface real;

	private AccountService service;

	Object callback(String method, ClassParameter<?>... parameters) {
		return ReflectionHelpers.callInstanceMethod(real, method, parameters);
	}

	@Implementation
	protected void init0(String deviceModel, String systemVersion, String appVersion, String receivedFilesDir) {
		if (service == null) {
			service = new AccountService(this);
		}
		AccountService.current = service;
	}

	@Implementation
	protected void signin0(String email, String password, int requestId) {
		service.signin(email, password, requestId);
	}

	@Implementation
	protected void signinbackground0(String email, String keyStr) {
		service.signinBackground(email, keyStr);
	}

	@Implementation
	protected void signup0(String email, String password, int requestId) {
		service.signup(email, password, requestId);
	}

	@Implementation
	protected void networkStateChanged0() {
		service.recheck();
	}

	@Implementation
	protected void userActionOccured0() {
		service.recheck();
	}

	@Implementation
	protected void signout0() {
		service.signout();
	}
}

/*
 * Stand-in for the sign-in service and the account's other device that scatterlib talks to: not
 * the real service. Accounts live in a folder on this machine, named by the system property
 * "scatter.service.dir" (default: scatter-service under java.io.tmpdir), one folder per email with
 * its account.properties. While signed in, one other device of the account is connected: the
 * folder "device" inside the account's folder, whose files are that device's files.
 */
package scatterlib;

import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class AccountService {

	public static final String DEVICE_ID = "device-1";
	public static final String DEVICE_NAME = "Laptop";

	static AccountService current;

	private final ShadowNetInterface net;
	private String email;
	private boolean connected;
	private boolean mobile;
	private boolean downloading;
	private final List<String> updates = new ArrayList<String>();

	AccountService(ShadowNetInterface net) {
		this.net = net;
	}

	static File serviceDir() {
		return new File(System.getProperty("scatter.service.dir", new File(System.getProperty("java.io.tmpdir"), "scatter-service").getPath()));
	}

	private static boolean reachable() {
		File dir = serviceDir();
		dir.mkdirs();
		return dir.isDirectory() && dir.canWrite();
	}

	private static File accountFile(String email) {
		return new File(new File(serviceDir(), email), "account.properties");
	}

	private static Properties account(String email) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(accountFile(email))) {
			p.load(in);
			return p;
		} catch (IOException e) {
			return null;
		}
	}

	private static String hash(String password) {
		try {
			return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))).toString(16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void finished(String method, String result, String key, int requestId) {
		net.callback(method, ClassParameter.from(String.class, result), ClassParameter.from(String.class, key), ClassParameter.from(int.class, requestId));
	}

	// ------------------------------------------------------------------ account

	synchronized void signup(String email, String password, int requestId) {
		if (!reachable()) {
			finished("callbackSignupFinished", "signup_error_connect", "", requestId);
			return;
		}
		Properties p = account(email);
		if (p != null) {
			if (hash(password).equals(p.getProperty("password"))) {
				finished("callbackSignupFinished", "signup_signedin", p.getProperty("key"), requestId);
				startSession(email);
			} else {
				finished("callbackSignupFinished", "signup_error_email_exists", "", requestId);
			}
			return;
		}
		p = new Properties();
		p.setProperty("password", hash(password));
		p.setProperty("key", UUID.randomUUID().toString());
		File file = accountFile(email);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
		} catch (IOException e) {
			finished("callbackSignupFinished", "signup_error_server", "", requestId);
			return;
		}
		finished("callbackSignupFinished", "signup_success", p.getProperty("key"), requestId);
		startSession(email);
	}

	synchronized void signin(String email, String password, int requestId) {
		if (!reachable()) {
			finished("callbackSigninFinished", "signin_error_connect", "", requestId);
			return;
		}
		Properties p = account(email);
		if (p == null) {
			finished("callbackSigninFinished", "signin_error_email_free", "", requestId);
		} else if (!hash(password).equals(p.getProperty("password"))) {
			finished("callbackSigninFinished", "signin_error_authentication_denied", "", requestId);
		} else {
			finished("callbackSigninFinished", "signin_success", p.getProperty("key"), requestId);
			startSession(email);
		}
	}

	/** A good key signs in quietly; a key that the account does not hold is denied. */
	synchronized void signinBackground(String email, String key) {
		if (!reachable()) {
			return;
		}
		Properties p = account(email);
		if (p == null || !key.equals(p.getProperty("key"))) {
			finished("callbackSigninFinished", "signin_error_authentication_denied", "", -1);
		} else {
			startSession(email);
		}
	}

	synchronized void signout() {
		disconnect();
		email = null;
	}

	private void startSession(String email) {
		this.email = email;
		recheck();
	}

	// ------------------------------------------------------------------ device

	private File deviceDir() {
		return new File(new File(serviceDir(), email), "device");
	}

	private void disconnect() {
		if (connected) {
			connected = false;
			net.callback("callbackConnectionClosed", ClassParameter.from(String.class, DEVICE_ID));
		}
	}

	/** Connects the device while signed in and the service answers, and syncs with it. */
	synchronized void recheck() {
		if (email == null || !reachable() || account(email) == null) {
			disconnect();
			return;
		}
		boolean isMobile = (Boolean) net.callback("callbackIsMobileNetworkActive");
		if (!connected || isMobile != mobile) {
			connected = true;
			mobile = isMobile;
			deviceDir().mkdirs();
			net.callback("callbackConnectionEstablished", ClassParameter.from(String.class, DEVICE_ID),
					ClassParameter.from(String.class, DEVICE_NAME), ClassParameter.from(String.class, "Linux"),
					ClassParameter.from(boolean.class, mobile), ClassParameter.from(boolean.class, false),
					ClassParameter.from(boolean.class, true));
		}
		if (ContentStore.current != null) {
			syncWith(ContentStore.current, false);
		}
	}

	boolean holds(ContentStore.Item item) {
		return connected && item.remoteName != null && new File(deviceDir(), item.remoteName).isFile();
	}

	/**
	 * The device's files that the store lacks become pending items, and pending items whose file the
	 * device changed are updated; the store's files go to the device, on a mobile network only those
	 * under the mobile transfer limit unless forced.
	 */
	synchronized void syncWith(ContentStore store, boolean force) {
		if (!connected) {
			return;
		}
		boolean metadata = false;
		synchronized (store) {
			Set<String> known = new HashSet<String>();
			for (ContentStore.Item item : store.index.items.values()) {
				known.add(item.remoteName);
			}
			File[] files = deviceDir().listFiles();
			for (File f : files == null ? new File[0] : files) {
				if (f.isFile() && !known.contains(f.getName())) {
					int dot = f.getName().lastIndexOf('.');
					ContentStore.Item item = store.newItem(f.getName(), dot > 0 ? f.getName().substring(dot + 1) : "", f.lastModified());
					item.pending = true;
					item.size = f.length();
					item.remoteName = f.getName();
					item.labels.add("Device/" + DEVICE_NAME);
					metadata = true;
				}
			}
			for (ContentStore.Item item : store.index.items.values()) {
				File f = item.pending && item.remoteName != null ? new File(deviceDir(), item.remoteName) : null;
				if (f != null && f.isFile() && (f.length() != item.size || f.lastModified() != item.time)) {
					item.size = f.length();
					item.time = f.lastModified();
					updates.add(item.id);
				}
			}
			long limit = mobile && !force ? store.maxMobileTransferSize : Long.MAX_VALUE;
			for (ContentStore.Item item : store.index.items.values()) {
				if (!item.pending && item.remoteName == null && item.size <= limit) {
					String name = item.id + "-" + (item.name.length() > 0 ? item.name : store.contentFile(item).getName());
					try {
						ContentStore.copy(store.contentFile(item), new File(deviceDir(), name));
						item.remoteName = name;
					} catch (IOException e) {
						// stays local; the next sync tries again
					}
				}
			}
			store.save();
		}
		if (metadata) {
			updates.add("METADATA");
		}
		if (!updates.isEmpty()) {
			net.callback("callbackSyncMessageReceived");
		}
	}

	synchronized String[] takeUpdates() {
		String[] result = updates.toArray(new String[0]);
		updates.clear();
		return result;
	}

	synchronized boolean download(ContentStore store, String[] ids) {
		boolean changed = false;
		downloading = true;
		for (String id : ids) {
			ContentStore.Item item = store.index.items.get(id);
			if (item != null && item.pending && holds(item)) {
				try {
					ContentStore.copy(new File(deviceDir(), item.remoteName), store.contentFile(item));
					item.pending = false;
					item.size = store.contentFile(item).length();
					item.modified = store.contentFile(item).lastModified();
					changed = true;
				} catch (IOException e) {
					store.contentFile(item).delete();
				}
			}
		}
		downloading = false;
		store.save();
		return changed;
	}

	synchronized void unload(ContentStore store, String[] ids) {
		for (String id : ids) {
			ContentStore.Item item = store.index.items.get(id);
			if (item != null && !item.pending && holds(item)) {
				store.contentFile(item).delete();
				item.pending = true;
			}
		}
		store.save();
	}

	/** Brings back, newest first, content that the device holds while it fits the limits. */
	synchronized boolean unshrink(ContentStore store) {
		List<String> ids = new ArrayList<String>();
		long size = store.getOverallSize();
		for (ContentStore.Item item : store.matching("", "")) {
			if (item.pending && holds(item) && item.size <= store.maxDownloadSize && size + item.size <= store.maxContentSize) {
				ids.add(item.id);
				size += item.size;
			}
		}
		return download(store, ids.toArray(new String[0]));
	}

	// ------------------------------------------------------------------ calls from the store's side

	static boolean deviceHolds(ContentStore.Item item) {
		return current != null && current.holds(item);
	}

	static void forceDownload(ContentStore store, String[] ids) {
		if (current != null) {
			current.download(store, ids);
		}
	}

	static void forceUnload(ContentStore store, String[] ids) {
		if (current != null) {
			current.unload(store, ids);
		}
	}

	static boolean forceUnshrink(ContentStore store) {
		return current != null && current.unshrink(store);
	}

	static String[] continueSync(ContentStore store) {
		return current == null ? new String[0] : current.takeUpdates();
	}

	static boolean isSyncingPendingFiles() {
		return current != null && current.downloading;
	}

	static void sync(ContentStore store, boolean force) {
		if (current != null) {
			current.syncWith(store, force);
		}
	}
}

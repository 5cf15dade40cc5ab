/*
 * X509TrustManager that forwards every check to the platform's default trust manager, which is
 * looked up lazily once and kept in a volatile static. Checked exceptions from the lookup or the
 * checks are rethrown unchanged from methods that declare none.
 */
package app.ui;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Trust manager that validates certificate chains against the platform's default trust store.
public final class PlatformTrustManager implements X509TrustManager {
	private static volatile X509TrustManager platformManager;

	/**
	 * A factory for the default algorithm, initialized with a null KeyStore, uses the platform's
	 * default trust store; the first X509TrustManager it offers is cached. Two threads may each
	 * build one at the same time, and either result is kept.
	 */
	private static X509TrustManager platform() throws GeneralSecurityException {
		X509TrustManager tm = platformManager;
		if (tm == null) {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager m : factory.getTrustManagers()) {
				if (m instanceof X509TrustManager) { tm = (X509TrustManager) m; break; }
			}
			if (tm == null) throw new KeyStoreException("no X509TrustManager available");
			platformManager = tm;
		}
		return tm;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void rethrow(Throwable t) throws T {
		throw (T) t;
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] cert, String authType) {
		try {
			platform().checkClientTrusted(cert, authType);
		} catch (GeneralSecurityException e) {
			PlatformTrustManager.<RuntimeException>rethrow(e);
		}
	}
	@Override
	public final void checkServerTrusted(X509Certificate[] cert, String authType) {
		try {
			platform().checkServerTrusted(cert, authType);
		} catch (GeneralSecurityException e) {
			PlatformTrustManager.<RuntimeException>rethrow(e);
		}
	}
	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		try {
			return platform().getAcceptedIssuers();
		} catch (GeneralSecurityException e) {
			// If the lookup fails, an empty issuer list is returned instead of throwing.
			return new X509Certificate[0];
		}
	}
}

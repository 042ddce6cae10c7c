package com.siemens.db;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * The fix for the weak default PRNG of Android 4.3 (API 18) and below: SecureRandom draws its
 * bytes from the kernel's /dev/urandom instead.
 */
public final class PRNGFixes {

	private static final File URANDOM = new File("/dev/urandom");

	private PRNGFixes() {
	}

	/**
	 * Installs a provider whose SecureRandom reads /dev/urandom as the most preferred one, so
	 * that {@code new SecureRandom()} and {@code SecureRandom.getInstance("SHA1PRNG")} use it.
	 * Calling it again changes nothing.
	 */
	public static synchronized void apply() {
		Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
		if (providers != null && providers.length > 0
				&& providers[0].getClass() == LinuxPRNGSecureRandomProvider.class) {
			return;
		}
		Security.insertProviderAt(new LinuxPRNGSecureRandomProvider(), 1);
	}

	private static class LinuxPRNGSecureRandomProvider extends Provider {

		private static final long serialVersionUID = 1L;

		LinuxPRNGSecureRandomProvider() {
			super("LinuxPRNG", 1.0, "SecureRandom reading /dev/urandom");
			put("SecureRandom.SHA1PRNG", LinuxPRNGSecureRandom.class.getName());
			put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
		}
	}

	/**
	 * SecureRandom engine reading /dev/urandom; a seed given to it is written to /dev/urandom,
	 * where it mixes into the kernel's pool.
	 */
	public static class LinuxPRNGSecureRandom extends SecureRandomSpi {

		private static final long serialVersionUID = 1L;

		@Override
		protected void engineSetSeed(byte[] bytes) {
			try (OutputStream out = new FileOutputStream(URANDOM)) {
				out.write(bytes);
			} catch (IOException e) {
				// The kernel's pool is seeded anyway; a refused write leaves it as it is.
			}
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			try (DataInputStream in = new DataInputStream(new FileInputStream(URANDOM))) {
				in.readFully(bytes);
			} catch (IOException e) {
				throw new SecurityException("Failed to read from " + URANDOM, e);
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int size) {
			byte[] seed = new byte[size];
			engineNextBytes(seed);
			return seed;
		}
	}
}

package com.briremex.libmisc;

import java.util.Map;

/**
 * Simple class for utility methods related to the Java port.
 */

/**
 * This class is no longer maintained; the functionality is deprecated.
 */
@Deprecated
public class BriremexPort {
	private BriremexPort() {
	}

	private static String[] tempCandidates = { "TMPDIR", "TEMPDIR", "TMP", "TEMP", "TMP_DIR", "TEMP_DIR" };

	/**
	 * This method will get you the best temporary directory for your
	 * environment
	 * 
	 * @return The temp directory, or the java.io.tmpdir system property if no
	 *         environment variable names one.
	 */
	public static String get_tmp_dir() {
		Map<String, String> env = System.getenv();
		return get_tmp_dir(env);
	}

	/**
	 * This method is here for testing purposes, please use get_tmp_dir instead
	 * 
	 * @param env
	 *            The environment variables to search.
	 * @return The first non-empty candidate variable, or the java.io.tmpdir
	 *         system property.
	 */
	public static String get_tmp_dir(Map<String, String> env) {

		for (String candidate : tempCandidates) {
			if (env.containsKey(candidate) && !env.get(candidate).isEmpty()) {
				return env.get(candidate);
			}
		}

		return System.getProperty("java.io.tmpdir");
	}

}

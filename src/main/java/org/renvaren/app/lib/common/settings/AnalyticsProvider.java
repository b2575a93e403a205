package org.renvaren.app.lib.common.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Known analytics providers
 */
	public enum AnalyticsProvider {
		/** Google Analytics */
		GOOGLE("google-analytics", "ga"),
		/** Amazon Mobile Analytics */
		AMAZON("amazon-mobile-analytics", "ama"),
		/** S3 Digest */
		S3_DIGEST("s3-digest-analytics", "s3"),
		/** Faith Comes By Hearing */
		FCBH("faith-comes-by-hearing", "fcbh")
		;

		/**
		 * Names and codes share one map, so no name may equal another provider's code; the later
		 * put would replace the earlier entry.
		 */
		private static final Map<String,AnalyticsProvider> BY_NAME_OR_CODE = new HashMap<String, AnalyticsProvider>();
		static {
			for(AnalyticsProvider e: EnumSet.allOf(AnalyticsProvider.class)) {
				BY_NAME_OR_CODE.put(e.getName(), e);
				BY_NAME_OR_CODE.put(e.getCode(), e);
			}
		}
		
		private String name;
		private String code;
		AnalyticsProvider(String name, String code) {
			this.name = name;
			this.code = code;
		}

		/** Returns the provider matching the specified name or code. */
		public static AnalyticsProvider fromKey(String s) {
			// Lookup is exact and case-sensitive; null or an unknown key gives null.
			return s != null ? BY_NAME_OR_CODE.get(s) : null;
		}
		
		/** Returns the name of the provider. */
		public String getName() {
			return name;
		}
		
		/** Returns the code of the provider. */
		public String getCode() {
			return code;
		}
	}

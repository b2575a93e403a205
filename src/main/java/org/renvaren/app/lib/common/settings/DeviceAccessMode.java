package org.renvaren.app.lib.common.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Values for the access mode.
 */
	public enum DeviceAccessMode {
		/** Access mode ANY, which means anybody can open the app */
		ANY_DEVICE("any"),
		/** Access mode RESTRICTED, which means only specific devices can open the app */
		RESTRICTED_DEVICES("restricted"),
		/** Access mode CODE, which means anybody who knows the code can open the app */
		CODE_REQUIRED("code")
		;

		/**
		 * Keys are the lowercase codes "any", "restricted" and "code".
		 */
		private static final Map<String,DeviceAccessMode> BY_CODE = new HashMap<String, DeviceAccessMode>();
		static {
			for(DeviceAccessMode e: EnumSet.allOf(DeviceAccessMode.class)) {
				BY_CODE.put(e.getCode(), e);
			}
		}
		
		private String code;
		DeviceAccessMode(String code) {
			this.code = code;
		}

		/** Returns the DeviceAccessMode entry matching the specified code. */
		public static DeviceAccessMode fromCode(String s) {
			// Exact, case-sensitive match. Null, unknown or differently cased input gives null
			// here, unlike TextDirection.fromCode, which falls back to a default.
			return s != null ? BY_CODE.get(s) : null;
		}
		
		public String getCode()
		{
			return this.code;
		}
	}

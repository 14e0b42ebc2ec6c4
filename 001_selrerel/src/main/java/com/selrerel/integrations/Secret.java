package com.selrerel.integrations;

import java.util.List;

/**
 * A secret as the servers answer it: the secret server and its vaults send the fields as items,
 * the cache sends username and password alone.
 */
public class Secret {
	private String username;
	private String password;
	private List<Field> items;

	public static class Field {
		private String slug;
		private String fieldName;
		private String itemValue;

		public String getValue() {
			return itemValue;
		}
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Finds an item by its slug or field name, ignoring case. Returns null when none matches.
	 */
	public Field getField(String name) {
		if (items != null) {
			for (Field field : items) {
				if (name.equalsIgnoreCase(field.slug) || name.equalsIgnoreCase(field.fieldName)) {
					return field;
				}
			}
		}
		return null;
	}
}

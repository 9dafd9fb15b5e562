package com.mivelor.sdk;

import java.io.Serializable;

/**
 * Represents Category.
 * 
 * 
 */
public class Category implements Serializable {
	/** Unknown category ID. */
	public static int CATEGORY_UNKNOWN;
	/**
	 * CATEGORY_UNKNOWN is a non-final static read when the object is built, so the default id
	 * follows its value at that moment; it is never assigned here, so it starts as 0.
	 */
	private int category = CATEGORY_UNKNOWN;
	private String name = "Unknown";
	private String description = "";

	/**
	 * Constructor.
	 * 
	 * @param _category
	 *            the category
	 * @param _name
	 *            the name
	 * @param _description
	 *            the description
	 */
	public Category(int _category, String _name, String _description) {
		// The constructor overwrites every default, so a null name or description passed in stays
		// null.
		category = _category;
		name = _name;
		description = _description;
	}

	/**
	 * Sets the category.
	 * 
	 * @param category
	 *            the new category
	 */
	private void setCategory(int category) {
		this.category = category;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            the new name
	 */
	private void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the description.
	 * 
	 * @param description
	 *            the new description
	 */
	private void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Gets the category.
	 * 
	 * @return category
	 */
	public final int getCategory() {
		// Category does not override equals, so list contains() checks compare identity, not this
		// id.
		return this.category;
	}

	/**
	 * Gets the description.
	 * 
	 * @return description
	 */
	public final String getDescription() {
		return this.description;
	}

	/**
	 * Gets the name.
	 * 
	 * @return name
	 */
	public final String getName() {
		return this.name;
	}
}

package com.cyberen.sdk.ui.internal;

/**
 * Finds the host app's resources by name through its R class.
 */
public class SonicResources {

	private final Class<?> rClass;

	public SonicResources(Class<?> rClass) {
		this.rClass = rClass;
	}

	public int getResourceDrawable(String name) {
		return find("drawable", name);
	}

	public int getResourceLayout(String name) {
		return find("layout", name);
	}

	public int getResourceId(String name) {
		return find("id", name);
	}

	/**
	 * Throws naming the first name that none of the R class's nested classes holds.
	 */
	public void confirmResourcesExist(String... names) {
		for (String name : names) {
			boolean found = false;
			// Any nested class counts, so a name that exists only as an id still passes as a
			// layout.
			for (Class<?> type : rClass.getClasses()) {
				try {
					type.getField(name);
					found = true;
					break;
				} catch (NoSuchFieldException e) {
					// look in the next nested class
				}
			}
			if (!found) {
				throw new IllegalStateException("Missing resource: " + name);
			}
		}
	}

	/**
	 * Returns 0 when the type class or field is missing or unreadable. Android never hands out 0
	 * as a resource id.
	 */
	private int find(String type, String name) {
		for (Class<?> nested : rClass.getClasses()) {
			if (nested.getSimpleName().equals(type)) {
				try {
					// getInt(null) reads the static field.
					return nested.getField(name).getInt(null);
				} catch (Exception e) {
					return 0;
				}
			}
		}
		return 0;
	}
}

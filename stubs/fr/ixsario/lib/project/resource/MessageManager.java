/*
 * Stand-in for the maker's library class fr.ixsario.lib.project.resource.MessageManager, which can
 * not be had. Only the members the project calls, written from their callers.
 */
package fr.ixsario.lib.project.resource;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads translated messages from a resource bundle of the default locale.
 */
public class MessageManager {

	private final String baseName;

	/**
	 * @param baseName The resource bundle base name. The bundle is loaded on the first message, so
	 *            a missing bundle does not fail here.
	 */
	public MessageManager(String baseName) {
		this.baseName = baseName;
	}

	/**
	 * @param key The message key
	 * @return The message, or the key itself when the bundle or the key is missing. Never null.
	 */
	public String getMessage(String key) {
		try {
			return ResourceBundle.getBundle(baseName).getString(key);
		} catch (MissingResourceException | NullPointerException e) {
			return key;
		}
	}
}

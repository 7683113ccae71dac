/*
 * Looks up display strings by key in the Messages resource bundle, which is loaded once when the
 * class initializes.
 */
package com.ibm.ccl.ua.wizards;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.ccl.ua.wizards.Messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // An absent key such as title yields !title! instead of an exception.
            return '!' + key + '!';
        }
    }
}

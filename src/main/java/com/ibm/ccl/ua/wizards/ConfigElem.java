/*
 * Holds a name, a Properties table of attributes and an array of children, each replaced whole by
 * its setter. Every attribute lookup reads the same table and ignores any locale.
 * getChildren(String) filters the children array by name. Until a setter runs, the element has no
 * attributes and no children. Registry-only queries answer null or a fixed value.
 */
package com.ibm.ccl.ua.wizards;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;

/**
 * A configuration element read from XML by ConfigurationSerializer, outside the extension registry.
 * It has no extension, contributor or value, and creates no executable extension.
 */
public class ConfigElem implements IConfigurationElement {

	private String name;
	private Properties properties = new Properties();
	/**
	 * Starts empty rather than null, so getChildren, getChildren(String) and addElem work before
	 * setChildren is called.
	 */
	private IConfigurationElement[] children = new IConfigurationElement[0];

	public void setName(String name) {
		this.name = name;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public void setChildren(IConfigurationElement[] children) {
		this.children = children;
	}

	/**
	 * Returns a copy of elems with elem added at the end.
	 */
	public static IConfigurationElement[] addElem(IConfigurationElement[] elems, ConfigElem elem) {
		// Builds a new array each call, so adding n elements one by one copies the array n times.
		// Example: two elements give a new array of three, with elem at index 2 and the input left
		// unchanged.
		IConfigurationElement[] longer = new IConfigurationElement[elems.length + 1];
		System.arraycopy(elems, 0, longer, 0, elems.length);
		longer[elems.length] = elem;
		return longer;
	}

	public Object createExecutableExtension(String propertyName) throws CoreException {
		return null;
	}

	public String getAttribute(String attrName) {
		return properties.getProperty(attrName);
	}

	public String getAttribute(String attrName, String locale) {
		return getAttribute(attrName);
	}

	public String getAttributeAsIs(String attrName) {
		return getAttribute(attrName);
	}

	public String[] getAttributeNames() {
		// Only entries whose key and value are both strings are listed, in no set order.
		return properties.stringPropertyNames().toArray(new String[0]);
	}

	public IConfigurationElement[] getChildren() {
		return children;
	}

	public IConfigurationElement[] getChildren(String childName) {
		List<IConfigurationElement> named = new ArrayList<IConfigurationElement>();
		for (IConfigurationElement child : children) {
			// Names match exactly and case-sensitively. With no match, the result is an empty
			// array.
			if (child.getName().equals(childName))
				named.add(child);
		}
		return named.toArray(new IConfigurationElement[0]);
	}

	public IExtension getDeclaringExtension() {
		return null;
	}

	public String getName() {
		return name;
	}

	public Object getParent() {
		return null;
	}

	public String getValue() {
		return null;
	}

	public String getValue(String locale) {
		return null;
	}

	public String getValueAsIs() {
		return null;
	}

	public String getNamespace() {
		return null;
	}

	public String getNamespaceIdentifier() {
		return null;
	}

	public IContributor getContributor() {
		return null;
	}

	public boolean isValid() {
		// Always true, since the element is not tied to a registry that could remove it.
		return true;
	}

	public int getHandleId() {
		return 0;
	}
}

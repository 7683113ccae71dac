package com.ibm.ccl.ua.wizards;

import java.io.InputStream;
import java.util.Properties;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigurationSerializer extends DefaultHandler {
	private ConfigElem config;
	/**
	 * Stack of elements still open during a parse; the top is the element being filled and the
	 * bottom is the root.
	 */
	private Stack configs;
	private InputStream in;
	
	public ConfigurationSerializer(InputStream in){
		this.in = in;
	}
	
	
/**
 * Converts an IConfigurationElement to a String xml representation.
 */
	public static String configToXML(IConfigurationElement config,int nested){
		// One tab per nesting level. Level 0 is the document root, which alone gets the XML
		// declaration.
		String indentation = "";
		for(int i = 0; i < nested; i++){
			indentation += "\t";
		}
		
		String xml = "";
		//IConfigurationElement -> XML
		if(nested == 0)
			xml += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		xml += indentation + "<" + config.getName();
		String[] names = config.getAttributeNames();
		for(int i = 0; i < names.length; i++){
			xml += "\n" + indentation + "\t" + names[i] + "=\"" + config.getAttribute(names[i]).replace("&", "&amp;")
					.replace("\"", "&quot;").replace("<", "&lt;") + "\"";
		}
		// Each element also gets a "parent" attribute after its own attributes, holding the
		// contributing plugin for this element.
		xml += "\n" + indentation + "\t" + "parent" + "=\"" + ConfigurationHandler.getContributingPlugin(config) + "\"";
		xml += ">\n";
		IConfigurationElement[] configElements = config.getChildren();
		for(int i = 0; i < configElements.length; i++){
			// Children are rendered one level deeper, so a child of the root is indented by one
			// tab.
			xml += configToXML(configElements[i], nested + 1);
		}
		xml += indentation + "</" + config.getName() + ">\n";
		
		return xml;
	}
	
	/**
	 * Returns the xml file represented by this InputStream as a IConfigurationElement object.
	 */
	public IConfigurationElement XMLtoConfig(){
		// Start with a fresh stack so that a previous parse leaves no open elements behind.
		configs = new Stack();
		// The stream is closed whether or not the parse succeeds.
		try(InputStream input = in){
			SAXParserFactory factory = SAXParserFactory.newInstance();
		    factory.setValidating(false);
		    // external entities are not resolved
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    SAXParser parser = factory.newSAXParser();
		    parser.parse(input, this);
		}catch (Exception ex){
			// A document that does not parse gives no configuration, not the part read so far.
			Activator.logError("ConfigurationSerializer XMLtoConfig() ", ex);
			config = null;
		}
		return config;
	}

	/**
	 * Creates records for the current element and places it into current ConfigElem.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		// An empty stack means this is the root element.
		if(configs.isEmpty()){
			config = new ConfigElem();
			config.setProperties(makeProperties(attributes));
			config.setName(qName);
			configs.push(config);
		}else{
			ConfigElem parent = (ConfigElem) configs.pop();
			ConfigElem child = new ConfigElem();
			child.setName(qName);
			child.setProperties(makeProperties(attributes));
			IConfigurationElement[] kids = parent.getChildren();
			parent.setChildren(ConfigElem.addElem(kids, child));
			
			// The parent goes back below the child so that the child's endElement returns to it.
			configs.push(parent);
			configs.push(child);
		}
	}
	
	/**
	 * Returns to the enclosing ConfigElem.
	 */
	public void endElement(String uri,String localName, String qName) throws SAXException {
		// Each start pushes exactly one element, so each end pops it. The stack is empty again
		// after the root closes.
		configs.pop();
	}
	
	
	/**
	 * Does nothing with character data.
	 */
	public void characters(char ch[], int start, int length){
		
	}
	
	/**
	 * Converts the Attributes of an element into a Properties file.
	 */
	public Properties makeProperties(final Attributes attrs){
		Properties attributes = new Properties();
		if(attrs != null){
			for(int i = 0; i < attrs.getLength(); ++i){
				// Keys are qualified names as written, such as "xml:lang". Null attrs gives empty
				// Properties.
				String attribute = attrs.getQName(i);
				attributes.setProperty(attribute,attrs.getValue(i));
			}
		}
		return attributes;
	}

}

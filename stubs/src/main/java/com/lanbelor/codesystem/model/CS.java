// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CSListener;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A code system read from XML: a root object whose one child is the document element, and the
 * listeners told about reloads.
 */
public class CS implements SpiritCodeSystem {

	private final List<CSListener> listeners = new CopyOnWriteArrayList<>();

	private volatile CodeObject root;

	public List<CSListener> listeners() {
		return listeners;
	}

	public void addListener(CSListener listener) {
		listeners.add(listener);
	}

	protected CodeObject root() {
		return root;
	}

	/**
	 * Builds a new tree from the XML and puts it in place; when this fails the previous tree stays.
	 */
	protected void read(InputStream in) throws CodeSystemException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			CodeObject r = new CodeObject();
			r.getChilds().add(CodeObject.build(f.newDocumentBuilder().parse(in).getDocumentElement()));
			root = r;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new CodeSystemException("Cannot read the configuration: " + e.getMessage(), e);
		}
	}
}

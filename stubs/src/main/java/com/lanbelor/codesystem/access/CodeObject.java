// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One element of a configuration: its name, attributes and child objects.
 */
public class CodeObject {

	private String elemName;
	private final Map<String, String> attrs = new LinkedHashMap<>();
	private final ArrayList<CodeObject> childs = new ArrayList<>();

	/**
	 * Creates the object registered for the element's name, gives it the attributes, builds the
	 * children (each fully initialised first) and then calls afterInitCS.
	 */
	public static CodeObject build(Element e) throws CodeSystemException {
		CodeObject o = COBClassModel.instance().newObject(e.getTagName());
		o.elemName = e.getTagName();
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++) {
			o.attrs.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				o.childs.add(build((Element) n));
			}
		}
		o.afterInitCS();
		return o;
	}

	/** Called once the attributes are set and the children are linked. */
	public void afterInitCS() throws CodeSystemException {
	}

	public String getElemName() {
		return elemName;
	}

	/** The "key" attribute. */
	public String getKey() {
		return attrs.get("key");
	}

	public ArrayList<CodeObject> getChilds() {
		return childs;
	}

	/** The attribute's value, null when absent. */
	public String getAttrVal(String name) {
		return attrs.get(name);
	}

	/** The attribute as a Boolean, null when absent. */
	public Boolean getAttrValBool(String name) {
		String v = attrs.get(name);
		return v == null ? null : Boolean.valueOf(v.trim());
	}

	public boolean getAttrValBool(String name, boolean def) {
		Boolean v = getAttrValBool(name);
		return v == null ? def : v;
	}

	/** The attribute as an Integer, null when absent; a value that is not a number throws NumberFormatException. */
	public Integer getAttrValInt(String name) {
		String v = attrs.get(name);
		return v == null ? null : Integer.valueOf(v.trim());
	}
}

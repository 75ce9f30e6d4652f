/*
 * Parses the XML file at a path into a dom4j Document, with parse errors wrapped in ERPException.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;

import org.dom4j.Document;

public class FileIOXML {
	public static Document loadDocument(String path) {
		return FileUtils.readFileToDocument(new File(path));
	}
}

/*
 * Extends commons-io FileUtils, so one class name gives its static helpers plus XML reading.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class FileUtils extends org.apache.commons.io.FileUtils {

	// 读取XML文件为dom4j文档
	public static Document readFileToDocument(File file) {
		try {
			// A new SAXReader is used for each call; parse failures become ERPException with the
			// file's absolute path.
			return new SAXReader().read(file);
		} catch (DocumentException e) {
			throw new ERPException(String.format("读取XML文件错误：%s", file.getAbsolutePath()), e);
		}
	}
}

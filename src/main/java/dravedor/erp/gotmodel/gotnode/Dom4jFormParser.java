/*
 * Builds a GOT_Form from a Form element. After the base fields and the label, each direct
 * FormDataSourceRoot child becomes a root, and every FormDataSource found below that root is
 * collected into the root's list in document order.
 */
package dravedor.erp.gotmodel.gotnode;

import java.util.List;

import org.dom4j.Element;

public class Dom4jFormParser extends Dom4jParserBase<GOT_Form> {
	@Override
	public boolean supports(Element elementNode) {
		return elementNode != null && "Form".equals(elementNode.getName());
	}

	@Override
	public GOT_Form parser(Element formElement) {
		GOT_Form form = super.parser(formElement);
		form.label = this.getLabelProperty(formElement);
		List<Element> rootElements = formElement.selectNodes("./FormDataSourceRoot");
		for (Element rootElement : rootElements) {
			GOT_Form.FormDataSourceRoot root = form.new FormDataSourceRoot();
			root.id = this.getIdAttribute(rootElement);
			root.name = this.getNameAttribute(rootElement);
			// The .// path matches data sources at any depth under this root, so nested ones end
			// up in one flat list and their own nesting is not kept.
			List<Element> dataSourceElements = rootElement.selectNodes(".//FormDataSource");
			for (Element dataSourceElement : dataSourceElements) {
				GOT_Form.FormDataSource formDataSource = form.new FormDataSource();
				formDataSource.id = this.getIdAttribute(dataSourceElement);
				formDataSource.name = this.getNameAttribute(dataSourceElement);
				root.formDataSources.add(formDataSource);
			}
			form.formDataSourceRoots.add(root);
		}
		return form;
	}
}

/*
 * Turns an XML export-style description into a chain of GroupRule objects. format insists on a
 * Group element and hands it to getGroupRule, which reads the group's name and key fields, an
 * optional Record with its Element children, and then any nested Group. Each nesting level becomes
 * one GroupRule whose child is the next level's rule. A field description may carry an inline
 * alias written as "name as alias", which getFieldName and getAlias split.
 */
package ischool.dsa.dbhelper3.invoker.action.select.exportstyle;

import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule.ElementRule;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule.GroupField;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule.GroupRule;
import ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule.RecordRule;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RuleFormater implements IRuleFormater {

	@Override
	public GroupRule format(Element description) {
		Element groupElement = XmlUtil.selectElement(description, "Group");
		// A null result means no Group child was found, and that description is rejected.
		if (groupElement == null) {
			throw new DSAServiceException(this, "", "必須有一個Group的根節點");
		}
		return getGroupRule(groupElement);
	}

	private GroupRule getGroupRule(Element groupElement) {
		String name = groupElement.getAttribute("Name");

		// DOM getAttribute returns an empty string, not null, for a missing attribute, so this
		// check also covers absence.
		if (name.equals("")) {
			DBHelperError.EXPORT_STYLE_DEFINITION_ERROR
					.throwException(this,
							"Missing Name attribute in Group element.");
		}

		GroupRule rule = new GroupRule(name);

		// 設定 unique 欄位清單
		String fieldDesc = groupElement.getAttribute("Fields");
		// Fields="id,name as n" yields the group fields (id, id) and (name, n), in that order.
		String[] fields = fieldDesc.split(",");
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i];
			// Blank tokens are skipped, such as the single empty token from a missing Fields
			// attribute or the gap in doubled commas.
			if (!field.trim().equals("")) {
				String fieldName = getFieldName(field);
				String alias = getAlias(field, "");
				GroupField gf = new GroupField(fieldName, alias);
				rule.addChildGroupField(gf);
			}
		}

		// 新增進階的 Group Field
		for (Element fe : XmlUtil.selectElements(groupElement, "Field")) {
			String source = fe.getAttribute("Source");
			// The alias must be read from the unsplit source before the next line strips the
			// source down to its bare name. A non-empty Alias attribute wins over an inline "as".
			String alias = getAlias(source, fe.getAttribute("Alias"));
			source = getFieldName(source);
			GroupField gf = new GroupField(source, alias);
			rule.addChildGroupField(gf);
		}

		// 設定 Record 資訊
		Element recordElement = XmlUtil.selectElement(groupElement, "Record");
		if (recordElement != null) {
			String recordName = recordElement.getAttribute("Name");
			if (recordName.equals("")) {
				throw new DSAServiceException(this, "",
						"ExportStyle 描述錯誤 : Record 缺少屬性Name");
			}
			RecordRule rr = new RecordRule(recordName);

			// 是否附加 Element，預設為 true
			String appendString = recordElement.getAttribute("AppendElement");
			boolean append = Converter.toBoolean(appendString, true);
			rr.setAppend(append);

			// 設定 record 底下的 element
			NodeList nodes = recordElement.getElementsByTagName("Element");

			// getElementsByTagName searches all descendants, not just direct children, so nested
			// Element tags count here too.
			if (nodes.getLength() == 0) {
				DBHelperError.EXPORT_STYLE_DEFINITION_ERROR.throwException(
						this, "Missing Element element in Record element.");
			}

			int identityCount = 0;
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				String fieldName = e.getAttribute("Field").trim();

				if (fieldName.equals("")) {
					DBHelperError.EXPORT_STYLE_DEFINITION_ERROR.throwException(
							this, "Missing Field element in Element element.");
				}
				// Resolution order is the Alias attribute, then the text after " as ", then the
				// field name itself. For example, Field="stu_id as id" with no Alias gives fname
				// stu_id and alias id. The separator is case-sensitive, so " AS " is not split.
				String[] farray = fieldName.split(" as ");
				String fname = farray[0];
				String falias;

				if (!e.getAttribute("Alias").equals("")) {
					falias = e.getAttribute("Alias");
				} else if (farray.length > 1) {
					falias = farray[1];
				} else {
					falias = fname;
				}

				boolean identity = Converter.toBoolean(e
						.getAttribute("Identity"));

				if (identity)
					identityCount++;

				ElementRule er = new ElementRule(fname, falias, identity);
				rr.addElementRule(er);
			}

			// Checked after every Element is read, so both zero and several Identity=true elements
			// fail.
			if (identityCount != 1) {
				DBHelperError.EXPORT_STYLE_DEFINITION_ERROR.throwException(
						this, "Record must have one Field with attribute Identity=true");
			}

			// 正式將 record 放進規則中
			rule.addRecordRule(rr);
		}

		Element childElement = XmlUtil.selectElement(groupElement, "Group");
		// A nested Group, if present, is parsed recursively and set as this rule's single child;
		// without one the chain ends at this level.
		if (childElement == null) {
			return rule;
		} else {
			GroupRule gr = getGroupRule(childElement);
			rule.setChildGroupRule(gr);
			return rule;
		}
	}

	/**
	 * ("a as b", "") gives "b" and ("a", "") gives "a". With several " as " separators only the
	 * second piece is returned.
	 */
	private String getAlias(String fieldDesc, String alias) {
		if (!alias.equals("")) {
			return alias;
		}
		String[] fa = fieldDesc.split(" as ");
		if (fa.length > 1) {
			return fa[1];
		} else {
			return fa[0];
		}
	}

	private String getFieldName(String fieldDesc) {
		// Returns the text before the first " as ", or the whole string if there is none; no
		// trimming is done.
		return fieldDesc.split(" as ")[0];
	}
}

/*
 * Describes the per-row output under a group: the record name, the ordered element rules and an
 * append flag. The flag defaults to true and RuleFormater overwrites it from the AppendElement
 * attribute.
 */
package ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule;

import java.util.ArrayList;
import java.util.List;

public class RecordRule {

	// <Record> 群組名稱
	private String _name;

	// <Element> 的描述規則
	private List<ElementRule> _elementRules;

	// <Record AppendElement="true" />
	private boolean _appendElement;

	public RecordRule(String name) {
		_appendElement = true;
		_name = name;
		_elementRules = new ArrayList<ElementRule>();

	}

	public String getName() {
		return _name;
	}

	public List<ElementRule> getElementRules() {
		// Returns the live list, in the order the rules were added.
		return _elementRules;
	}

	public void addElementRule(ElementRule rule) {
		_elementRules.add(rule);
	}

	public void setAppend(boolean append) {
		_appendElement = append;
	}

	public boolean isAppend() {
		return _appendElement;
	}
}

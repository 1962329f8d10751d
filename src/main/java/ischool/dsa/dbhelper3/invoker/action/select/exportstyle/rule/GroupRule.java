/*
 * Describes one level of nested grouping: its name, the ordered key fields, an optional RecordRule
 * and at most one child GroupRule. RuleFormater links these into a singly linked chain.
 */
package ischool.dsa.dbhelper3.invoker.action.select.exportstyle.rule;

import java.util.ArrayList;
import java.util.List;

public class GroupRule {

	private List<GroupField> _groupFields;

	// 子群組
	private GroupRule _childGroupRule;

	// <Record>
	private RecordRule _recordRule;

	// 群組名稱
	private String _name;

	// 群組
	public GroupRule(String name) {
		_name = name;
		_childGroupRule = null;
		_groupFields = new ArrayList<GroupField>();
		_recordRule = null;
	}

	public List<GroupField> getGroupFields() {
		// Returns the live list, so any change a caller makes affects this rule.
		return _groupFields;
	}

	public GroupRule getChildGroupRule() {
		return _childGroupRule;
	}

	public String getName() {
		return _name;
	}

	public void setChildGroupRule(GroupRule child) {
		_childGroupRule = child;
	}

	public void addChildGroupField(String child) {
		// The string form uses the name as both the field and the alias.
		GroupField gf = new GroupField(child, child);
		_groupFields.add(gf);
	}

	public void addChildGroupField(GroupField groupField) {
		_groupFields.add(groupField);
	}

	public void addRecordRule(RecordRule recordRule) {
		// Replaces any earlier record rule, because a group holds only one.
		_recordRule = recordRule;
	}

	public RecordRule getRecordRule() {
		return _recordRule;
	}
}

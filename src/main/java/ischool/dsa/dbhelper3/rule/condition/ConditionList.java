package ischool.dsa.dbhelper3.rule.condition;

import ischool.dsa.dbhelper3.util.batch.IAnalyzable;
import ischool.dsa.dbhelper3.util.batch.IAnalyzedList;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class ConditionList implements Iterable<Condition>, IAnalyzedList{
	private ArrayList<Condition> _list;
	private String _name;
	private String _source;
	private boolean _required;

	public ConditionList(Element conditionsElement){
		_name = conditionsElement.getAttribute("Name");
		_source = conditionsElement.getAttribute("Source");
		_required = Converter.toBoolean(conditionsElement.getAttribute("Required"));
	
		_list = new ArrayList<Condition>();
		for(Element conditionElement : XmlUtil.selectElements(conditionsElement, "Condition")){
			_list.add(new Condition(conditionElement));
		}
	}
	
	@Override
	public Iterator<Condition> iterator() {
		return this._list.iterator();
	}
	
	public String getName(){
		return this._name;
	}
	
	public String getSource(){
		return this._source;
	}
	
	public boolean isRequired(){
		return this._required;
	}
	
	public Condition get(String name) {
		for(Condition c : this._list)
			if (c.getSource().equals(name))
				return c;
		
		return null;
	}
	
	private void add(Condition condition) { 
		this._list.add(condition);
	}
	
	private ConditionList() {
		_list = new ArrayList<Condition>();
		_required = false;
	}
	
	public ConditionList getRequestConditionList() {
		ConditionList list = new ConditionList();

		for(Condition c : this._list)
			if (c.getSourceType().equalsIgnoreCase("Request"))
				list.add(c);

		return list;
	}
	
	public ConditionList getVariableConditionList() {
		ConditionList list = new ConditionList();

		for(Condition c : this._list)
			if (c.getSourceType().equalsIgnoreCase("Variable"))
				list.add(c);

		return list;
	}

	public int size() {
		return this._list.size();
	}

	@Override
	public List<IAnalyzable> listAnalyzable() {
		return new ArrayList<IAnalyzable>(_list);
	}

	@Override
	public String getPath() {
		return this.getSource();
	}
}

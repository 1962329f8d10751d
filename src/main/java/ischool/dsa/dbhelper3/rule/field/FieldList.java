/*
 * Builds an ordered list of Field objects from the Field children of a field-list element and
 * keeps that element's Name and Source attributes. The handlers iterate the fields in document
 * order and use Source to pick the sub-element of the request they read from. The same Source is
 * reported as the path for batch analysis, which sees only the non-auto-number fields.
 */
package ischool.dsa.dbhelper3.rule.field;

import ischool.dsa.dbhelper3.util.batch.IAnalyzable;
import ischool.dsa.dbhelper3.util.batch.IAnalyzedList;
import ischool.dsa.utility.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class FieldList implements Iterable<Field>, IAnalyzedList
{
	private ArrayList<Field> _list;
	private String _name;
	private String _source;

	public FieldList(Element fieldListElement)
	{
		this._name = fieldListElement.getAttribute("Name");
		this._source = fieldListElement.getAttribute("Source");
		this._list = new ArrayList<Field>();
		List<Element> fieldElements = XmlUtil.selectElements(fieldListElement, "Field");
		for (Element fieldElement : fieldElements)
		{
			this._list.add(new Field(fieldElement));
		}
	}

	public String getName()
	{
		return this._name;
	}

	public String getSource()
	{
		return _source;
	}

	/**
	 * Returns the target of the first auto-number field in document order, or "" when no field is
	 * auto-number.
	 */
	public String getAutoNumberColumnName()
	{
		for (Field field : this._list)
		{
			if (field.isAutoNumber())
				return field.getTarget();
		}
		return "";
	}

	@Override
	public Iterator<Field> iterator()
	{
		return this._list.iterator();
	}

	@Override
	public List<IAnalyzable> listAnalyzable()
	{
		// Auto-number fields are left out, matching the handlers, which never read them from the
		// request.
		List<IAnalyzable> list = new ArrayList<IAnalyzable>();
		for (Field field : this._list)
		{
			if (!field.isAutoNumber())
				list.add(field);
		}

		return list;
	}

	@Override
	public String getPath()
	{
		return this.getSource();
	}
}

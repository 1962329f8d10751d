/*
 * Stores a name and a value; getVariable returns the value given to the constructor, and there are
 * no setters.
 */
package ischool.dsa.dbhelper3.variable;

public class Variable implements IVariable
{
	private String _name;
	private String _value;

	public Variable(String name, String value)
	{
		_name = name;
		_value = value;
	}

	public String getName()
	{
		return _name;
	}

	public String getVariable()
	{
		return _value;
	}
}

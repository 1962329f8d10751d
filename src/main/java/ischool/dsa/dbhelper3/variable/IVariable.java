package ischool.dsa.dbhelper3.variable;

public interface IVariable
{
	String getName();

	String getVariable();
}

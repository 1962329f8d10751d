package ischool.dsa.dbhelper3.sqlgenerator;

import java.util.List;

import org.w3c.dom.Element;

public interface ISqlGenerator 
{
	List<String> generateSQL( Element request );
}

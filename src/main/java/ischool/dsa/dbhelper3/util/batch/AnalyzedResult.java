/*
 * Caches evaluation results under each analyzable's path, prefixing attribute paths with "@" so an
 * attribute and an element sharing a path stay distinct. getNode reads that cache and falls back
 * to evaluating the path on the given element.
 */
package ischool.dsa.dbhelper3.util.batch;

import ischool.xml.XmlElement;
import ischool.xml.evaluation.EvalItem;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AnalyzedResult
{
	private HashMap<String,EvalItem> _map = new HashMap<String,EvalItem>();

	public void add(IAnalyzable analyzable,EvalItem item)
	{
		String path = analyzable.getPath();
		if(analyzable.getNodeType() == Node.ATTRIBUTE_NODE)
		{
			path = "@" + path;
		}
		// Adding the same path again replaces the earlier item.
		_map.put(path,item);
	}
	
	public Node getNode(IAnalyzable analyzable, Element element)
	{
		String path = analyzable.getPath();
		if(analyzable.getNodeType() == Node.ATTRIBUTE_NODE)
		{
			path = "@" + path;
		}
		EvalItem item = _map.get(path);		
		if (item == null) // 分析的那一筆沒有這個節點時，改在這一筆上找
			item = new XmlElement(element).evaluate(analyzable.getPath());
		return item.getEvalNode(element);
	}
	
	public String getValue(IAnalyzable analyzable, Element element)
	{
		Node node = getNode(analyzable,element);
		return node.getTextContent();
	}
}

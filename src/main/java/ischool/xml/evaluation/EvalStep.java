package ischool.xml.evaluation;

import org.w3c.dom.Node;

public class EvalStep {
	private int _index;
	private short _nodeType;
	private String _nodeName;
	public EvalStep(int index, String nodename, short nodetype)
	{
		this._index = index;
		this._nodeName = nodename;
		this._nodeType = nodetype;
	}
	public EvalStep(int index,Node node)
	{
		_index = index;
		_nodeType = node.getNodeType();
		_nodeName = node.getNodeName();
	}
	public int getIndex()
	{
		return _index;
	}
	public short getNodeType()
	{
		return _nodeType;
	}
	public String getNodeName()
	{
		return _nodeName;
	}
}

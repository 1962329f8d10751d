/*
 * Stores a node path as steps added from the target node up toward the root, then reverses them so
 * a root can be walked down by child or attribute index. It can also test whether a node's
 * ancestor names match the steps.
 */
package ischool.xml.evaluation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class EvalItem {
	private ArrayList<EvalStep> _list = new ArrayList<EvalStep>();
	/**
	 * Root-first copy of _list, built lazily; steps added later appear only after completed runs
	 * again.
	 */
	private ArrayList<EvalStep> _orderlist;
	
	public void add(EvalStep eval_step)
	{
		_list.add(eval_step);
	}
	
	public void completed()
	{
		this._orderlist = new ArrayList<EvalStep>();
		for(int i = _list.size()-1 ; i >= 0 ;--i)
		{
			this._orderlist.add(_list.get(i));
		}
	}
	
	public List<EvalStep> listStep()
	{
		return this._list;
	}
	
	public List<EvalStep> listOrderStep()
	{
		if(this._orderlist == null)
		{
			this.completed();
		}
		return this._orderlist;
	}
	public Node getEvalNode(Node root)
	{
		if(this._orderlist == null)
		{
			this.completed();
		}
		Node target = root;
		for(EvalStep es:this._orderlist)
		{
			if(es.getNodeType() == Node.ATTRIBUTE_NODE)
			{
				// Attribute steps end the walk; e.g. steps child 1 then attribute 0 give the first
				// attribute of root's second child.
				return target.getAttributes().item(es.getIndex());
			}
			else
			{
				target = target.getChildNodes().item(es.getIndex());
			}
		}
		return target;
	}
	public boolean isAttribute()
	{
		if(_list.size() == 0)
			return false;
		// Index 0 holds the step added first, the target itself.
		if(_list.get(0).getNodeType() == Node.ATTRIBUTE_NODE)
		{
			return true;
		}
		return false;
		
	}
	public EvalStep getLastStep()
	{
		if(_list.size() > 0)
			return _list.get(0);
		else
			return null;
	}
	public void printStack()
	{
		if(this._orderlist == null)
		{
			this.completed();
		}
		for(EvalStep es:this._orderlist)
		{
			System.out.println("NodeType : " + es.getNodeType());
			System.out.println("Index : " + es.getIndex());
		}
	}
	public boolean fit(Node root_node)
	{
		Node parent = root_node;
		for(int i = 0; i < this._list.size(); ++i)
		{
			EvalStep es = this._list.get(i);
			if(parent == null)
				return false;
			if(parent.getNodeName().equals(es.getNodeName()))
			{
				// Attributes have no DOM parent, so the owner element is the next level up.
				if(parent.getNodeType() == Node.ATTRIBUTE_NODE)
					parent = ((Attr)parent).getOwnerElement();
				else
					parent = parent.getParentNode();
				continue;
			}
			else
			{
				return false;
			}
		}
		// Ancestors above the last step are not checked.
		return true;
	}
}

package ischool.uds.executor.udt.condition.comparer;

import ischool.uds.executor.udt.condition.Condition;

import org.w3c.dom.Element;

/**
 * 用來轉換 Comparer。
 */
public interface IComparerConverter {

	/**
	 * 將 Comparer 部分 DSXmlElement 由 Incoming 轉成 DSA 使用的格式。
	 * 
	 * @param condition
	 * @param requestConditionElement
	 * @return
	 */
	public Element convert(Condition condition, Element requestConditionElement);
}

package ischool.dsa.dbhelper3.rule.condition;

import ischool.dsa.dbhelper3.rule.condition.comparer.BasicCompareResult;
import ischool.dsa.dbhelper3.rule.condition.comparer.ContainsCompareResult;
import ischool.dsa.dbhelper3.rule.condition.comparer.EndWithCompareResult;
import ischool.dsa.dbhelper3.rule.condition.comparer.IConatins;
import ischool.dsa.dbhelper3.rule.condition.comparer.ICompareResult;
import ischool.dsa.dbhelper3.rule.condition.comparer.IEndWithCompareResult;
import ischool.dsa.dbhelper3.rule.condition.comparer.ILikeCompareResult;
import ischool.dsa.dbhelper3.rule.condition.comparer.IStartWithCompareResult;
import ischool.dsa.dbhelper3.rule.condition.comparer.InCompareResult;
import ischool.dsa.dbhelper3.rule.condition.comparer.LikeCompareResult;
import ischool.dsa.dbhelper3.rule.condition.comparer.StartWithCompareResult;
import ischool.dsa.dbhelper3.rule.condition.statement.AndConditionStatement;
import ischool.dsa.dbhelper3.rule.condition.statement.BasicConditionStatement;
import ischool.dsa.dbhelper3.rule.condition.statement.IConditionStatement;
import ischool.dsa.dbhelper3.rule.condition.statement.NotConditionStatement;
import ischool.dsa.dbhelper3.rule.condition.statement.OrConditionStatement;

/**
* 建立 ConditionStatement 及 CompareResult 的工廠。
*/
public abstract class ConditionFactory {
  /**
	 * To create the representing IConditionStatement for given node name
	 * 
	 * @param nodeName the node name to be analyzed
	 * @return an IConditionStatement object for the given node name
	 */
	public static IConditionStatement createStatement(String nodeName) {
		if (nodeName.equalsIgnoreCase("Or"))
			return new OrConditionStatement();

		if (nodeName.equalsIgnoreCase("And"))
			return new AndConditionStatement();

		if (nodeName.equalsIgnoreCase("Not"))
			return new NotConditionStatement();

		return new BasicConditionStatement();
	}

	public static ICompareResult createComparer(String comparer) {
		if (comparer.equalsIgnoreCase("in"))
			return new InCompareResult();

		if (comparer.equalsIgnoreCase("like"))
			return new LikeCompareResult();

		if (comparer.equalsIgnoreCase("StartWith"))
			return new StartWithCompareResult();

		if (comparer.equalsIgnoreCase("EndWith"))
			return new EndWithCompareResult();

		if (comparer.equalsIgnoreCase("Contains"))
			return new ContainsCompareResult();

		if (comparer.equalsIgnoreCase("IContains"))
			return new IConatins();

		if (comparer.equalsIgnoreCase("ilike"))
			return new ILikeCompareResult();

		if (comparer.equalsIgnoreCase("istartwith"))
			return new IStartWithCompareResult();

		if (comparer.equalsIgnoreCase("iendwith"))
			return new IEndWithCompareResult();

		return new BasicCompareResult();
	}

}

package ischool.uds.executor.udt.condition.comparer;

import ischool.uds.executor.udt.condition.Condition;

/**
 * 建立 Comparer 轉換器。
 */
public class ComparerConverterFactory {

	/**
	 * 建立 Comparer 轉換器。
	 * 
	 * @param condition
	 * @return
	 */
	public static IComparerConverter createInstance(Condition condition) {
		return createInstance(condition.getComparer());
	}

	/**
	 * 建立 Comparer 轉換器。
	 * 
	 * @param comparer
	 * @return
	 */
	public static IComparerConverter createInstance(String comparer) {
		if (comparer.equalsIgnoreCase("="))
			return new EqualsComparerConverter();
		if (comparer.equalsIgnoreCase(">="))
			return new GreaterEqualsComparerConverter();
		if (comparer.equalsIgnoreCase(">"))
			return new GreaterComparerConverter();
		if (comparer.equalsIgnoreCase("<="))
			return new LessEqualsComparerConverter();
		if (comparer.equalsIgnoreCase("<"))
			return new LessComparerConverter();
		if (comparer.equalsIgnoreCase("in"))
			return new InComparerConverter();
		if (comparer.equalsIgnoreCase("like"))
			return new LikeComparerConverter();
		if (comparer.equalsIgnoreCase("startwith"))
			return new StartWithComparerConverter();
		if (comparer.equalsIgnoreCase("endwith"))
			return new EndWithComparerConverter();
		if (comparer.equalsIgnoreCase("isnull"))
			return new IsNullComparerConverter();
		if (comparer.equalsIgnoreCase("!=") || comparer.equalsIgnoreCase("<>"))
			return new NotEqualsComparerConverter();
		if (comparer.equalsIgnoreCase("not in"))
			return new NotInComparerConverter();
		// 預設使用 Equals 轉換器
		return new EqualsComparerConverter();
	}

}

package ischool.udt.services.dml.condition;

/**
 * 條件敘述，輸出 SQL WHERE 子句的一段。
 */
public interface IConditionStatement {
	public String outputResult();
}

/*
 * Marks condition statements that test a single field; it adds nothing beyond outputResult.
 */
package ischool.udt.services.dml.condition.comparer;

import ischool.udt.services.dml.condition.IConditionStatement;

/**
 * 單一欄位的比較條件。
 */
public interface IComparer extends IConditionStatement {
	@Override
	public String outputResult();
}

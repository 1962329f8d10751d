/*
 * Turns the definition gathered by AbstractCreateTableAgent into a single PostgreSQL CREATE TABLE
 * statement. Column lines come first, then the primary key, foreign keys and unique constraints as
 * named CONSTRAINT clauses, separated by commas and newlines. All identifiers are lowercased and
 * double-quoted so they match the lowercase lookups in PostgresBuilder. Column types come from
 * java.sql.Types codes, and any code not listed is treated as a text column.
 */
package ischool.database.postgres;

import java.sql.Types;

import ischool.database.AbstractCreateTableAgent;
import ischool.database.ColumnCollection;
import ischool.database.ColumnInfo;
import ischool.database.ForeignKeyInfo;

public class PostgresCreateTableAgent extends AbstractCreateTableAgent {
	
	@Override
	public String generateSQL() {
		if (_tableName == null)
			throw new RuntimeException("Missing table name.");
		
		StringBuilder sb = new StringBuilder("CREATE TABLE \"");
		sb.append(_tableName.toLowerCase()).append("\" (");
		
		for (int i=0; i < _columns.size(); i++) {
			ColumnInfo column = _columns.get(i);
			sb.append("\"").append(column.getColumnName().toLowerCase()).append("\" ");
			// An auto-increment column becomes serial or bigserial NOT NULL. Its allowNull flag
			// and default are not used.
			if (column.isAutoIncrement()) {
				if (column.getType() == Types.BIGINT)
					sb.append("bigserial ");
				else // 若沒有specify，預設為Types.INTEGER
					sb.append("serial ");
				sb.append("NOT NULL ");
			} else {
				sb.append(getColumnInfoString(column));
			}
			
			// The separator goes only between columns. Each constraint clause below adds its own
			// leading comma.
			if (i < _columns.size()-1)
				sb.append(",\n");
		}
		
		// 如果有 Primary Key，則寫入 PK.
		if (_pk != null) {
			sb.append(",\n");
			// The primary key constraint is named pk_ plus the lowercased table name.
			sb.append("CONSTRAINT \"pk_").append(_tableName.toLowerCase()).append("\" PRIMARY KEY (");
			sb.append(_pk.getCombineStringWithQuote().toLowerCase()).append(") ");
		}
		
		for (ForeignKeyInfo fk: _foreignKeys) {
			// The name is fk_, the table, the target table and the self columns joined with
			// underscores. The actions are written through toString, so that text must be valid
			// SQL, such as CASCADE.
			sb.append(",\nCONSTRAINT \"fk_")
					.append(_tableName.toLowerCase())
					.append('_')
					.append(fk.getTargetTableName().toLowerCase())
					.append('_')
					.append(fk.getSelfColumns().getCombineString('_').toLowerCase())
					.append("\" FOREIGN KEY (")
					.append(fk.getSelfColumns().getCombineStringWithQuote().toLowerCase())
					.append(") REFERENCES ")
					.append("\"").append(fk.getTargetTableName().toLowerCase()).append("\"")
					.append(" (")
					.append(fk.getTargetColumns().getCombineStringWithQuote().toLowerCase())
					.append(") ")
					.append("ON UPDATE ")
					.append(fk.getUpdateAction().toString())
					.append(" ON DELETE ")
					.append(fk.getDeleteAction().toString());
		}
		
		for (ColumnCollection uniq: _uniques) {
			// Each unique constraint is named uniq_ plus the table name and its columns' combined
			// string. One clause is written per setUnique call.
			sb.append(",\nCONSTRAINT \"uniq_")
				.append(_tableName.toLowerCase())
				.append('_')
				.append(uniq.getCombineString('_').toLowerCase())
				.append("\" UNIQUE (")
				.append(uniq.getCombineStringWithQuote().toLowerCase())
				.append(")");
		}
		
		sb.append(");");
		return sb.toString();
	}

	private String getColumnInfoString(ColumnInfo column) {
		StringBuilder sb = new StringBuilder();
		// Types.BOOLEAN and Types.BIT both map to boolean. Every other code, including VARCHAR and
		// CHAR, falls to the default branch.
		switch (column.getType()) {
		case Types.BIGINT:
			sb.append("bigint ");
			break;
		case Types.INTEGER:
			sb.append("integer ");
			break;
		case Types.TIMESTAMP:
			sb.append("timestamp ");
			break;
		case Types.BOOLEAN:
		case Types.BIT:
			sb.append("boolean ");
			break;
		case Types.DATE:
			sb.append("date ");
			break;
		case Types.TIME:
			sb.append("time ");
			break;
		case Types.NUMERIC:
			sb.append("numeric ");
			break;
		default:
			// 文字欄位：有長度限制為 varchar(n)，否則為 text
			if (column.getLimitLength() != -1)
				sb.append("varchar(").append(column.getLimitLength()).append(") ");
			else
				sb.append("text ");
		}
		
		// The order fixes the text as type, then DEFAULT, then NOT NULL. Example: integer, default
		// 0, not nullable gives "integer DEFAULT 0 NOT NULL ".
		appendDefaultValue(column, sb);
		appendAllowNull(column, sb);
		return sb.toString();
	}

	private void appendAllowNull(ColumnInfo column, StringBuilder sb) {
		if (column.isAllowNull())
			return;
		
		sb.append("NOT NULL ");
	}

	private void appendDefaultValue(ColumnInfo column, StringBuilder sb) {
		if (column.getDefaultValue() == ColumnInfo.NO_DEFAULT_VALUE)
			return;
		
		// The default is copied verbatim, so a string default must already carry its own quotes,
		// for example from processQuote.
		sb.append("DEFAULT ").append(column.getDefaultValue()).append(" ");
	}

	@Override
	public void addBooleanColumn(String columnName, boolean allowNull, boolean defaultValue) {
		// The default is stored as the literal true or false, which PostgreSQL accepts as a
		// boolean default.
		String dv = defaultValue == true? "true" : "false";
		this.addColumn(columnName, Types.BOOLEAN, -1, allowNull, dv);
	}
}

/*
 * Pairs a table with one indexed column and renders its CREATE INDEX statement. The index is named
 * table_column_idx, e.g. table client and column name give client_name_idx, qualified by the
 * database name in the statement. Any additionalIndex text from the column is appended after the
 * quoted column name, inside the parentheses.
 */
package com.zaldedor.cas.orm.creator;

public class IndexDefinition {

	private TableDefinition table;
	private ColumnDefinition field;

	public IndexDefinition(TableDefinition tableDefinition, ColumnDefinition fieldDef) {
		this.table = tableDefinition;
		this.field = fieldDef;
	}

	public ColumnDefinition getAssignedField() {
		return field;
	}

	public String getIndexName() {
		StringBuilder ret = new StringBuilder();
		ret.append(table.getName());
		ret.append('_');
		ret.append(field.getColumnName());
		ret.append("_idx");

		return ret.toString();
	}

	public String getIndexCreateSql(final String databaseName) {
		StringBuilder builder = new StringBuilder(1000);
		builder.append("CREATE INDEX ");
		builder.append(databaseName);
		builder.append(".'");
		builder.append(table.getName());
		builder.append('_');
		builder.append(field.getColumnName());
		builder.append("_idx' ON '");
		builder.append(table.getName());
		builder.append("' ( '");
		builder.append(field.getColumnName());
		builder.append('\'');
		if (field.getAdditionalIndex() != null) {
			builder.append(' ');
			builder.append(field.getAdditionalIndex());
		}
		builder.append(" );");

		return builder.toString();
	}
}

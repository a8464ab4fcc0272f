/*
 * Reads an entity class into a table model: the name from its DatabaseTable annotation, one
 * ColumnDefinition per DatabaseField-annotated field across the class and its superclasses, and
 * one IndexDefinition per column marked index. The constructor does this in that order, because
 * columns read the table name when logging and indexes are built from the sorted columns.
 * getSQLCreateStatements then renders the CREATE TABLE statement followed by the index statements.
 */
package com.zaldedor.cas.orm.creator;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.annations.AnnotationReader;
import com.zaldedor.cas.log.app.exception.MissingImplementationException;
import com.zaldedor.cas.orm.entity.EntityIdIfc;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TableDefinition implements ISQLGenerator {

	private String name;
	private ArrayList<ColumnDefinition> fields = new ArrayList<ColumnDefinition>();
	private ArrayList<IndexDefinition> indexes = new ArrayList<IndexDefinition>();

	private Class<? extends EntityIdIfc> clazz;

	public TableDefinition(Class<? extends EntityIdIfc> clazz) {
		this.clazz = clazz;

		parseTableName(clazz);
		parseFields(clazz);

		generateIndexes();
	}

	/**
	 * Search for DatabaseTable anotion in Class <code>clazz</code>.
	 * 
	 * @param clazz
	 */
	private void parseTableName(final Class<?> clazz) {
		HashMap<String, Object> ret = AnnotationReader.readAnnotionsFromClass(clazz,
		        DatabaseTable.class);
		if (ret == null) {
			throw new MissingImplementationException("Class " + clazz + " have to have DatabaseTable Annotion");
		}

		name = (String) ret.get("tableName");
		if (name == null || name.length() == 0) {
			throw new MissingImplementationException("Class " + clazz + " have to have Annotion with 'tableName'");
		}
	}

	/**
	 * Walks from the class up to, but not including, Object, so inherited fields become columns
	 * too; the final sort by columnOrder fixes the column order in the generated SQL.
	 */
	private void parseFields(final Class<?> clazz) {
		Class<?> currentClazz = clazz;
		while (!currentClazz.equals(Object.class)) {
			for (Field field : currentClazz.getDeclaredFields()) {
				HashMap<String, Object> annotions = AnnotationReader.readAnnotionsFromField(field,
				        DatabaseField.class);
				if (annotions != null) {
					fields.add(new ColumnDefinition(this, field, annotions));
				}
			}

			currentClazz = currentClazz.getSuperclass();
		}

		Collections.sort(fields);
	}

	private void generateIndexes() {
		for (ColumnDefinition fieldDef : fields) {
			if (fieldDef.hasIndex()) {
				indexes.add(new IndexDefinition(this, fieldDef));
			}
		}
	}

	@Override
	public String[] getSQLCreateStatements(final String databaseName) {
		if (databaseName == null) {
			throw new IllegalArgumentException("Database name cannot be null");
		}
		String[] ret = new String[indexes.size() + 1];

		StringBuilder sql = new StringBuilder(1500);
		sql.append("CREATE TABLE ");
		sql.append(databaseName);
		sql.append(".'");
		sql.append(name);
		sql.append("' (\n  ");

		for (int i = 0; i < fields.size(); i++) {
			if (i != 0) {
				sql.append(" ,\n  ");
			}
			ColumnDefinition field = fields.get(i);
			field.addFieldSql(sql);
		}

		sql.append("\n);");
		ret[0] = sql.toString();

		for (int i = 0; i < indexes.size(); i++) {
			ret[i + 1] = indexes.get(i).getIndexCreateSql(databaseName);
		}
		return ret;
	}

	public String getName() {
		return name;
	}

	public Class<? extends EntityIdIfc> getTableClass() {
		return clazz;
	}

	public List<IndexDefinition> getIndexes() {
		return indexes;
	}

	public List<ColumnDefinition> getColumns() {
		return fields;
	}
}

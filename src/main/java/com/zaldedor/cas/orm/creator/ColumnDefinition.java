/*
 * Describes one table column built from a field and the attribute map read from its DatabaseField
 * annotation, and renders that column's part of a CREATE TABLE statement. The constructor
 * normalises the annotation values first and then derives the column name, SQL type and ColumnType
 * from them, so parseAnnotions must run before parseNameAndType. Columns sort by their columnOrder
 * value.
 */
package com.zaldedor.cas.orm.creator;

import com.j256.ormlite.field.DatabaseField;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.entity.EntityIdIfc;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

public class ColumnDefinition implements Comparable<ColumnDefinition> {

	public enum ColumnType{
		PK, FK, VARCHAR, BOOLEAN, INTEGER, DOUBLE, DATE
	}
	
	private Field field;
	private String columnName;
	
	private TableDefinition table;
	
	private boolean canBeNull;
	private boolean foreign;
	private boolean generatedId;
	private String defaultValue;
	private String fieldType;
	
	private int order;
	private String additional;
	private String additionalIndex;
	private boolean hasIndex;
	
	private ColumnType type;

	public ColumnDefinition(final TableDefinition table, final Field field,
			final HashMap<String, Object> annotions) {
		this.field = field;
		this.table = table;
		
		parseAnnotions(annotions);
		parseNameAndType(field);
	}

	/**
	 * Empty strings, and DatabaseField.DEFAULT_STRING for defaultValue, become null so later code
	 * only checks for null. The map must hold columnOrder, index, canBeNull, generatedId and
	 * foreign, since these are unboxed directly and a missing key throws NullPointerException.
	 */
	private void parseAnnotions(final HashMap<String, Object> annotions) {
		columnName = (String)annotions.get("columnName");
		if(columnName != null && columnName.length() == 0) {
			columnName = null;
		}
		
		defaultValue = (String)annotions.get("defaultValue");
		if(defaultValue != null && defaultValue.length() == 0) {
			defaultValue = null;
		}
		
		if(defaultValue != null && defaultValue.equals(DatabaseField.DEFAULT_STRING)) {
			defaultValue = null;
		}
		
		additional = (String)annotions.get("additional");
		if(additional != null && additional.length() == 0) {
			additional = null;
		}
		

		additionalIndex = (String)annotions.get("additionalIndex");
		if(additionalIndex!= null && additionalIndex.length() == 0) {
			additionalIndex = null;
		}
		
		order = (Integer)annotions.get("columnOrder");
		hasIndex = (Boolean)annotions.get("index");
		
		canBeNull = (Boolean)annotions.get("canBeNull");
		generatedId = (Boolean)annotions.get("generatedId");
		
		foreign = (Boolean)annotions.get("foreign");
	}

	/**
	 * Without an explicit name the field name is used and foreign columns get '_id' appended, e.g.
	 * a field owner becomes owner_id. Foreign keys are always INTEGER with type FK and skip the
	 * type lookup; a generated id keeps the SQL type from findTypeName, but its ColumnType is
	 * overwritten with PK.
	 */
	private void parseNameAndType(final Field field) {
		//Column name - could be forced by annotion or has to be name of field. 

		if(columnName == null) {
			SLog.e("Column doesn't have columnName. Table: " + table.getName() + " Field Name: " + field.getName());
		}
		
		if(columnName == null) {
			columnName = field.getName();
			if(foreign) {
				SLog.w("Foreign column form table has no '_id' at the end. Table: " + table.getName() + ", Column: " + columnName + " Adding '_id'..." +
						" Please check this filed in mapper, different fields name can cause error.");
				columnName +="_id";
			}
		}
		
		//Foreign key
		if(foreign) {
			fieldType = "INTEGER";
			type = ColumnType.FK;
			return;
		}
		
		Class<?> typeClazz = field.getType();
		fieldType = findTypeName(typeClazz);
		
		//Primary key
		if(generatedId) {
			type = ColumnType.PK;
		}
	}

	/**
	 * Find name of type according Java type. 
	 * @see #fieldType
	 * @param typeClazz
	 * @return
	 */
	private String findTypeName(final Class<?> typeClazz) {
		if(typeClazz.equals(String.class)) {
			type = ColumnType.VARCHAR;
			return "VARCHAR";
		} else if(typeClazz.equals(Long.class)) {
			type = ColumnType.INTEGER;
			return "INTEGER";
		} else if(typeClazz.equals(Integer.class)) {
			type = ColumnType.INTEGER;
			return "INTEGER";
		} else if(typeClazz.equals(Boolean.class)) {
			if(defaultValue != null) {
				defaultValue = MapperUtils.parseBoolean(defaultValue)?"1":"0";
			}
			type = ColumnType.BOOLEAN;
			return "SMALLINT";
		} else if(typeClazz.equals(Date.class)) {
			type = ColumnType.DATE;
			return "VARCHAR";
		} else if(typeClazz.equals(java.sql.Date.class)) {
			type = ColumnType.DATE;
			return "VARCHAR";
		} else if(typeClazz.equals(Double.class)) {
			type = ColumnType.DOUBLE;
			return "DOUBLE PRECISION";
		} else {
			SLog.e("Cannot find type name for " + typeClazz + " Table: " + table.getName() + " column: " + columnName);
			type = ColumnType.VARCHAR;
			return "VARCHAR";
		}
	}

	public boolean hasIndex() {
		return hasIndex;
	}

	/**
	 * Creates SQL query with column and his type and addtional parameters. 
	 * @param sql
	 */
	public void addFieldSql(final StringBuilder sql) {
		sql.append('\'');
		sql.append(columnName);
		sql.append("' ");
		sql.append(fieldType);
		
		if(generatedId) {
			sql.append(" PRIMARY KEY AUTOINCREMENT");
		}
		
		if(additional != null) {
			sql.append(' ');
			sql.append(additional);
		}
		if(!canBeNull) {
			sql.append(" NOT NULL");
		}
		if(defaultValue != null) {
			sql.append(" DEFAULT '");
			sql.append(defaultValue);
			sql.append('\'');
		}
	}

	public String getColumnName() {
		return columnName;
	}

	public String getAdditionalIndex() {
		return additionalIndex;
	}

	/**
	 * Ascending by columnOrder; equal values compare as equal, so those columns keep their
	 * relative order under a stable sort.
	 */
	@Override
	public int compareTo(final ColumnDefinition another) {
		return order - another.order;
	}

	public ColumnType getType() {
		return type;
	}

	public Field getFieldReflection() {
		return field;
	}
	
	/**
	 * Unchecked cast of the field type, so nothing here verifies that it implements EntityIdIfc.
	 */
	public Class<? extends EntityIdIfc> getTypeClass() {
		return (Class<? extends EntityIdIfc>)field.getType();
	}

	public boolean isForeign() {
		return foreign;
	}
}

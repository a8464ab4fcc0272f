/*
 * Kept at run time on fields only. A field that leaves columnOrder unset gets Integer.MAX_VALUE,
 * the largest order, which is how its column lands after every ordered one.
 */
package com.j256.ormlite.field;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import com.j256.ormlite.field.types.VoidType;

/**
 * Stand-in for ORMLite 4.31's DatabaseField (ORMLite is ISC licensed), which it shadows: this
 * class comes before the ormlite-core jar on the classpath. It has every element of 4.31, which
 * ORMLite's own DatabaseFieldConfig reads, plus columnOrder, which 4.31 lacks: the position of the
 * column when the project's table creator (orm/creator) builds the table. Columns without it come
 * after those with it, in the order the creator finds them.
 */
@Target(FIELD)
@Retention(RUNTIME)
public @interface DatabaseField {

	public static final String DEFAULT_STRING = "__ormlite__ no default value string was specified";

	public static final int DEFAULT_MAX_FOREIGN_AUTO_REFRESH_LEVEL = 2;

	String columnName() default "";

	DataType dataType() default DataType.UNKNOWN;

	String defaultValue() default DEFAULT_STRING;

	int width() default 0;

	boolean canBeNull() default true;

	boolean id() default false;

	boolean generatedId() default false;

	String generatedIdSequence() default "";

	boolean foreign() default false;

	boolean useGetSet() default false;

	String unknownEnumName() default "";

	boolean throwIfNull() default false;

	boolean persisted() default true;

	String format() default "";

	boolean unique() default false;

	boolean uniqueCombo() default false;

	boolean index() default false;

	boolean uniqueIndex() default false;

	String indexName() default "";

	String uniqueIndexName() default "";

	boolean foreignAutoRefresh() default false;

	int maxForeignAutoRefreshLevel() default DEFAULT_MAX_FOREIGN_AUTO_REFRESH_LEVEL;

	Class<? extends DataPersister> persisterClass() default VoidType.class;

	boolean allowGeneratedIdInsert() default false;

	String columnDefinition() default "";

	boolean foreignAutoCreate() default false;

	boolean version() default false;

	int columnOrder() default Integer.MAX_VALUE;
}

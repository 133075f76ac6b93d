package com.dormerel.android.db;

/**
 * 用于生成执行的sql字符串
 *
 * @param <T> 实体类
 */
interface DBOperator<T> {
	/**
	 * Returns the SQL text to execute for obj as a single string.
	 */
	String gen(T obj);
}

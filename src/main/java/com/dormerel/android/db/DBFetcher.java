package com.dormerel.android.db;

import android.database.Cursor;

/**
 * 用于将查询结果转换成相应的Java对象
 *
 * @param <T> 实体类
 */
interface DBFetcher<T> {
	/**
	 * Converts the row at the cursor's current position into one T instance.
	 */
	T fetch(Cursor cursor);
}

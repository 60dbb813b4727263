/*
 * Names an array of datasets; the list view shows only the first collection's array.
 */
package com.drabedex.whatstat.database;

public class DatasetCollection {
	public String name;
	public Dataset[] datasets;
}

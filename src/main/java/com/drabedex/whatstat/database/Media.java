/*
 * Plain record with id, timestamp, filename, type and thumb fields, three of them package-private.
 */
package com.drabedex.whatstat.database;

public class Media {
	public String id;
	Long timestamp;
	public String filename;
	int type;
	String thumb;
}

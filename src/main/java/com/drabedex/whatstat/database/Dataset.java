/*
 * Holds one integer value with an id and a short and long label.
 */
package com.drabedex.whatstat.database;

public class Dataset {
	public String id;
	public int data;
	public String label;
	public String longlabel;
}

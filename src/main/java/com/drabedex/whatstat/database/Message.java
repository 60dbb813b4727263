/*
 * Plain record of one message: numeric id, timestamp, contact id and data string.
 */
package com.drabedex.whatstat.database;

public class Message {
	public int id;
	public long timestamp;
	public String contactId;
	public String data;
}

/*
 * Orders contacts by name in case-insensitive alphabetical order, comparing the two name strings.
 */
package com.drabedex.whatstat.database;

import java.util.Comparator;

public class ComparatorContactName implements Comparator<Database.Contact>{
		@Override
		public int compare(Database.Contact e1, Database.Contact e2) {
			return e1.getName().compareToIgnoreCase(e2.getName());
		}
}

/*
 * Orders datasets alphabetically by their short label, ignoring letter case.
 */
package com.drabedex.whatstat.database;

import java.util.Comparator;

public class ComparatorDatasetLabel implements Comparator<Dataset>{
		@Override
		public int compare(Dataset e1, Dataset e2) {
			return e1.label.compareToIgnoreCase(e2.label);
		}
}

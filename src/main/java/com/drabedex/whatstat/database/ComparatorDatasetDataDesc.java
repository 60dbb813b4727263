/*
 * Orders datasets by their data value, largest first, by subtracting the first from the second.
 */
package com.drabedex.whatstat.database;

import java.util.Comparator;

public class ComparatorDatasetDataDesc implements Comparator<Dataset>{
		@Override
		public int compare(Dataset e1, Dataset e2) {
			return e2.data - e1.data;
		}
}

/*
 * Sorts Integer indices ascending by order[index]. For example, with order {5, 2, 9}, indices 0,
 * 1, 2 sort as 1, 0, 2.
 */
package app;

import java.util.Comparator;

final class SortKeyComparator
implements Comparator
{
	private HAM_convert converter;
	private final int order[];

	SortKeyComparator(HAM_convert parent, int values[])
	{
		converter = parent;
		order = values;
	}

	public final int compare(Object first, Object second)
	{
		Integer firstIndex = (Integer)first;
		Integer secondIndex = (Integer)second;

		int i = order[firstIndex.intValue()];
		int j = order[secondIndex.intValue()];
		return i - j;
	}
}

package app.core;

import java.util.HashMap;

public abstract class LongMapCopier
{

	/**
	 * Shallow copy. Every value must be a non-null Long, or this throws.
	 */
	public static HashMap copyLongMap(HashMap map)
	{
		HashMap copy = new HashMap(map.size() * 2);
		for (Object key : map.keySet())
		{
			Long value = (Long) map.get(key);
			// Unboxing fails fast on a null value
			long unboxed = value;
			copy.put(key, value);
		}
		return copy;
	}

}

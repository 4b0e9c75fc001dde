package app.core;

import java.util.HashMap;

public abstract class LongMapCopier
{

	/**
	 * Shallow copy. Every value must be a non-null Long, or this throws.
	 */
	public static HashMap copyLongMap(HashMap m)
	{
		HashMap res = new HashMap(m.size() * 2);
		for (Object key : m.keySet())
		{
			Long val = (Long) m.get(key);
			// Unboxing fails fast on a null value
			long testLong = val;
			res.put(key, val);
		}
		return res;
	}

}

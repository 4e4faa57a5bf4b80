/*
 * Wraps a HashMap of String to String behind the raw Map interface and can render its contents as
 * a URL query string. put casts keys and values to String, so any other type throws
 * ClassCastException.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Represents url request query parameters. */
public class QueryParams implements Map
{
	public Map<String, String> map = new HashMap<String, String>();

	@Override
	public Object get(Object key)
	{
		return map.get(key);
	}

	@Override
	public Object put(Object key, Object value)
	{
		// Both casts run before the map is touched, so a bad argument leaves the map unchanged.
		return map.put((String) key, (String) value);
	}

	@Override
	public Object remove(Object key)
	{
		return map.remove(key);
	}

	/** Creates a URL friendly string from this object. */
	public String toQueryString()
	{
		StringBuilder builder = new StringBuilder();
		// Pairs follow HashMap iteration order, not insertion order; {a:"x y", b:null} yields
		// "a=x+y&b" in either order, since URLEncoder turns spaces into "+" and a null value drops
		// the "=".
		for (String key : map.keySet())
		{
			if (builder.length() > 0)
			{
				builder.append("&");
			}

			try
			{
				builder.append(URLEncoder.encode(key, "UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				// UTF-8 is a charset every Java platform must support, so these catch blocks are
				// not reached in practice.
				e.printStackTrace();
			}

			String value = map.get(key);
			if (value != null)
			{
				builder.append("=");

				try
				{
					builder.append(URLEncoder.encode(value, "UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		}

		return builder.toString();
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	public Set<Map.Entry<String, String>> entrySet() {
		return map.entrySet();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public Set<String> keySet() {
		return map.keySet();
	}

	@Override
	public void putAll(Map source) {
		map.putAll(source);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public Collection<String> values() {
		return map.values();
	}
}

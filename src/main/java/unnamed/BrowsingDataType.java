/*
 * Three constants naming kinds of browsing data: cookie, URL and SSL.
 */
package unnamed;

public enum BrowsingDataType
{
	 COOKIE,
	 URL,
	 SSL;
}

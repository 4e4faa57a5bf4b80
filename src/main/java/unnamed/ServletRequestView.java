/*
 * Narrows a servlet request to the HTTP-style accessors used here: headers, parameters, path,
 * remote user and address, cookies, and a session returned as an AttributeStore.
 */
package unnamed;

import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;

public interface ServletRequestView extends ServletRequest {
    String getAuthType();

    String getContentType();

    String getRequestedSessionId();

    Enumeration<String> getHeaderNames();

    Enumeration<String> getHeaders(String name);

    long getDateHeader(String name);

    int getIntHeader(String name);

    String getParameter(String name);

    String getPathInfo();

    String getRemoteUser();

    String getServletPath();

    String getRemoteAddr();

    StringBuffer getRequestUrl();

    Cookie[] getCookies();

    AttributeStore getSession(boolean create);
}

package unnamed;

import java.util.Enumeration;

public interface ServletRequestView extends RequestBase {
    String getAuthType();

    String getContentType();

    String getRequestedSessionId();

    Enumeration<String> getHeaderNames();

    Enumeration<String> getHeaders(String name);

    long getDateHeader(String str);

    int getIntHeader(String str);

    String getParameter(String str);

    String getPathInfo();

    String getRemoteUser();

    String getServletPath();

    String getRemoteAddr();

    StringBuffer getRequestUrl();

    RequestCookie[] getCookies();

    AttributeStore getSession(boolean create);
}

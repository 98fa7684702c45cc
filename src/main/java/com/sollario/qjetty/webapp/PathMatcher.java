package com.sollario.qjetty.webapp;

import javax.servlet.http.HttpServletRequest;

/**
 * This class implement a utility functions for servlet path matching
 * 
 */
public class PathMatcher {
    // NOTE: the servlet context path was hard coded for now
    public static final String PUBLIC_SERVLET_PATH = "/public/";
    public static final String OAUTH_SERVLET_PATH = "/oauth2/token";

    /**
     * Check if <code>requestPath</code> match REST servlet path
     * 
     * @param requestPath given in HttpServletRequest.getServletPath()
     * @param contextPath servlet context path
     * @return true if <code>requestPath</code> match servlet <code>contextPath</code>
     */
    public static boolean servletPathMatch(String requestPath, String contextPath) {
        // replaceAll("/$", "") removes only one trailing slash: "/led//" becomes "/led/", which
        // then fails to match "/led".
        String matcherContextPath = requestPath.replaceAll("/$", ""); // remove ONE trailing '/' if exists
        return (matcherContextPath.equals(contextPath));
    }

    /**
     * Check if <code>requestPath</code> starts with REST servlet path. This matching is only performed against each sub-path
     * for REST servlet
     * 
     * @param requestPath given in HttpServletRequest.getServletPath()
     * @param contextPath servlet context path
     * @return true if <code>requestPath</code> match <code>contextPath</code>
     */
    public static boolean servletPathStartsWith(String requestPath, String contextPath) {
        String matcherContextPath = requestPath.replaceAll("/$", ""); // remove ONE trailing '/' if exists
        // The "$" regex matches the end of the string, so exactly one "/" is appended. For
        // example, "/public" becomes "/public/" and so matches PUBLIC_SERVLET_PATH.
        matcherContextPath = matcherContextPath.replaceAll("$", "/"); // always add a trailing '/'
        return (matcherContextPath.startsWith(contextPath));
    }

    /**
     * Check if <code>request</code> is an exact match for servlet path mapped
     * 
     * @param request
     * @return true if <code>request</code> is an exact match for servlet path mapped
     */
    public static boolean isExactServletPath(HttpServletRequest request) {

        // A null path info, "/" and "" all count as the servlet root, while "//" does not.
        if (request.getPathInfo() == null
                || request.getPathInfo().replaceAll("/$", "")
                .equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get servlet sub-path from the full request path
     * 
     * @param request
     * @return servlet sub-path from the full request path
     */
    public static String getResourcefromPath(HttpServletRequest request) {

        // Only one leading and one trailing slash are removed, so "/front_led/" yields "front_led"
        // and "/a/b" yields "a/b". An empty result becomes null, the same as no sub-path.
        String resource = request.getPathInfo();
        if (resource != null) {
            resource = resource.replaceAll("^/", ""); // remove the leading '/' if exists
            resource = resource.replaceAll("/$", ""); // remove the trailing '/' if exists
            if (resource.isEmpty()) {
                resource = null;
            }
        }
        return resource;
    }
}

/*
 * Checks PathMatcher's static helpers against literal paths: servlet-path equality and prefix
 * tests against its path constants, then the exact-path test and resource extraction, which read a
 * request's path info. Requests are dynamic proxies, so no servlet container is needed.
 */
package com.sollario.qjetty.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * How request paths are matched to the token, public and resource paths.
 */
public class PathMatcherTest {

    /**
     * Every method of the proxy, not only getPathInfo, returns the given string, so these tests
     * hold only while the helpers read nothing else from the request.
     */
    private static HttpServletRequest pathInfo(String pathInfo) {
        return (HttpServletRequest) Proxy.newProxyInstance(PathMatcherTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> pathInfo);
    }

    @Test
    public void servletPathsMatchWithOneTrailingSlash() {
        assertTrue(PathMatcher.servletPathMatch("/oauth2/token", PathMatcher.OAUTH_SERVLET_PATH));
        assertTrue(PathMatcher.servletPathMatch("/oauth2/token/", PathMatcher.OAUTH_SERVLET_PATH));
        // Only one trailing slash is tolerated; a second one makes the path differ.
        assertFalse(PathMatcher.servletPathMatch("/oauth2/token//", PathMatcher.OAUTH_SERVLET_PATH));
        assertFalse(PathMatcher.servletPathMatch("/oauth2/tokens", PathMatcher.OAUTH_SERVLET_PATH));

        assertTrue(PathMatcher.servletPathStartsWith("/public", PathMatcher.PUBLIC_SERVLET_PATH));
        assertTrue(PathMatcher.servletPathStartsWith("/public/info", PathMatcher.PUBLIC_SERVLET_PATH));
        // A prefix counts only up to a slash or the end of the path, so /publicity is not under
        // /public.
        assertFalse(PathMatcher.servletPathStartsWith("/publicity", PathMatcher.PUBLIC_SERVLET_PATH));
        assertFalse(PathMatcher.servletPathStartsWith("/info", PathMatcher.PUBLIC_SERVLET_PATH));
    }

    @Test
    public void resourceIsThePathInfoWithoutItsOuterSlashes() {
        assertTrue(PathMatcher.isExactServletPath(pathInfo(null)));
        assertTrue(PathMatcher.isExactServletPath(pathInfo("/")));
        assertFalse(PathMatcher.isExactServletPath(pathInfo("//")));
        assertFalse(PathMatcher.isExactServletPath(pathInfo("/front_led")));

        assertEquals("front_led", PathMatcher.getResourcefromPath(pathInfo("/front_led/")));
        // Only the outer slashes are removed; an inner one, as in 1000/7, stays part of the
        // resource.
        assertEquals("1000/7", PathMatcher.getResourcefromPath(pathInfo("/1000/7")));
        assertNull(PathMatcher.getResourcefromPath(pathInfo("/")));
        assertNull(PathMatcher.getResourcefromPath(pathInfo(null)));
    }
}

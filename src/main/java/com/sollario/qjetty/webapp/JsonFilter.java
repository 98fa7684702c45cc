/*
 * Servlet filter that rejects requests whose body declares a content type other than JSON or
 * multipart form data, and passes every other request down the chain. Requests with no body or an
 * unknown length skip the check. So do requests that have a body but no Content-Type header.
 * Rejected requests get the invalidContentType reply and never reach a servlet.
 */
package com.sollario.qjetty.webapp;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JsonFilter implements Filter {
    private static final String TAG = "JsonFilter";

    public JsonFilter() {
    }

    /**
     * @see Filter#destroy()
     */
    public void destroy() {
    }

    private void responseStatus(HttpServletRequest httpRequest,
            HttpServletResponse httpResponse, int statusCode, String body) throws IOException {
        httpResponse.setContentType("application/json;charset=UTF-8");
        httpResponse.setStatus(statusCode);
        PrintWriter out = httpResponse.getWriter();
        out.println(body);
    }

    /**
     * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // getContentLength() returns -1 when the length is unknown, so such requests also take the
        // pass-through branch.
        if (httpRequest.getContentLength() > 0) {
            String contentType = httpRequest.getContentType();
            // The \b word boundaries combined with find() accept the type anywhere in the header,
            // so "application/json; charset=UTF-8" matches.
            Pattern JSON_PATTERN = Pattern
                    .compile("(.*)\\bapplication/json\\b(.*)");
            Pattern DATA_PATTERN = Pattern
                    .compile("(.*)\\bmultipart/form-data\\b(.*)");

            // A missing header is let through; only a header that is present and matches neither
            // pattern is refused.
            if ((contentType != null) && !JSON_PATTERN.matcher(contentType).find() && !DATA_PATTERN.matcher(contentType).find()) {
                QResponse.invalidContentType(httpResponse);
                // NOTE: content type other than "application/json" or multipart/form-data is wrong.
                return;
            } else {
                chain.doFilter(request, response);
            }
        } else {
            // NOTE, we allow request with ZERO length content
            chain.doFilter(request, response);
        }
    }

    /**
     * @see Filter#init(FilterConfig)
     */
    public void init(FilterConfig fConfig) throws ServletException {
    }

}

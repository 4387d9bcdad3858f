/*
 * Adds CORS headers that allow any origin, the five listed methods and the Content-Type, api_key
 * and Authorization request headers. It then hands every request, OPTIONS included, to the rest of
 * the chain.
 */
package com.welvitro.ready.testserver.server;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Puts the CORS headers on every response and passes the request on.
 */
public class ApiOriginFilter implements Filter {

    /**
     * The filter needs no configuration and holds no resources, so init and destroy do nothing.
     */
    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The cast assumes an HTTP response; any other response type would throw
        // ClassCastException.
        HttpServletResponse res = (HttpServletResponse) response;
        // addHeader appends, so a later handler adding the same header produces a second value
        // instead of replacing this one.
        res.addHeader("Access-Control-Allow-Origin", "*");
        res.addHeader("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS");
        res.addHeader("Access-Control-Allow-Headers", "Content-Type, api_key, Authorization");
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}

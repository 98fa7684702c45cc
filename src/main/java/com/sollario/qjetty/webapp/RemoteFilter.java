/*
 * A servlet filter that passes a request down the chain only when it comes from the device itself
 * or when the global setting qbic_remote_control_enabled is non-zero. Other requests get a 400
 * JSON reply and never reach a servlet. The resolver and context come from servlet-context
 * attributes in init, which must run before doFilter.
 */
package com.sollario.qjetty.webapp;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class RemoteFilter implements Filter {

	@SuppressWarnings("unused")
	private static final String TAG = "RemoteFilter";
	
	private ContentResolver mResolver;
	Context mAndroidContext;

	public RemoteFilter() {
		super();
	}
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		mResolver = (ContentResolver)filterConfig.getServletContext().getAttribute("com.sollario.qjetty.contentResolver");
		mAndroidContext = (Context)filterConfig.getServletContext().getAttribute("com.sollario.qjetty.context");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		boolean localReq = request.getLocalAddr().equals(request.getRemoteAddr());
		
		if (!localReq && !isQbicRemoteControlOn()) {
			QResponse.responseBadRequest(httpResponse,"Remote access is disabled.");
		} else {
			chain.doFilter(request,response);
		}
	}
	
	public boolean isQbicRemoteControlOn() {
		// A missing setting defaults to 1, so remote access stays on unless the setting is
		// explicitly 0.
		return Settings.Global.getInt(mResolver, "qbic_remote_control_enabled", 1) != 0;
	}
	
	@Override
	public void destroy() {
	}

}

package com.sollario.qjetty.webapp;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.sollario.presence.PresenceService;
import com.sollario.serial.SerialService;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base for the REST servlets. It maps GET, POST and DELETE onto a list or resource handler and
 * hands out services shared through the servlet context. Handlers that are not overridden reply
 * 404.
 */
public abstract class RestServlet extends HttpServlet {
	private static final String TAG = "RestServlet";

	/**
	 * Replies 404 naming the method and URI. Every handler falls back to this unless a subclass
	 * overrides it.
	 */
	protected void responseUnsupportedRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
		QResponse.responseNotFound(httpResponse,
				"Un-supported method "+httpRequest.getMethod()+" for request path:" + httpRequest.getRequestURI());
	}

	/**
	 * A handler for HTTP GET requests to the list endpoint.
	 *
	 * @param httpRequest
	 *            The HTTP request object.
	 * @param httpResponse
	 *            The HTTP response object.
	 * @throws javax.servlet.ServletException
	 * @throws java.io.IOException
	 */
	void doGetList(HttpServletRequest httpRequest,
					   HttpServletResponse httpResponse) throws ServletException, IOException {
		responseUnsupportedRequest(httpRequest, httpResponse);
	}
	
	/**
	 * A handler for HTTP GET requests to the resource endpoint.
	 *
	 * @param httpRequest
	 *            The HTTP request object.
	 * @param httpResponse
	 *            The HTTP response object.
	 * @param resource
	 *            The ID of the requested resource.
	 * @throws javax.servlet.ServletException
	 * @throws java.io.IOException
	 */
	void doGetResource(HttpServletRequest httpRequest,
					   HttpServletResponse httpResponse, String resource) throws ServletException, IOException {
		responseUnsupportedRequest(httpRequest, httpResponse);
	}

	/**
	 * A handler for HTTP POST requests to the list endpoint.
	 *
	 * @param httpRequest
	 *            The HTTP request object.
	 * @param httpResponse
	 *            The HTTP response object.
	 * @throws javax.servlet.ServletException
	 * @throws java.io.IOException
	 */
	void doPostList(HttpServletRequest httpRequest,
					   HttpServletResponse httpResponse) throws ServletException, IOException {
		responseUnsupportedRequest(httpRequest, httpResponse);
	}
	
	/**
	 * A handler for HTTP POST requests to the resource endpoint.
	 *
	 * @param httpRequest
	 *            The HTTP request object.
	 * @param httpResponse
	 *            The HTTP response object.
	 * @param resource
	 *            The ID of the requested resource.
	 * @throws javax.servlet.ServletException
	 * @throws java.io.IOException
	 */
	void doPostResource(HttpServletRequest httpRequest,
						   HttpServletResponse httpResponse, String resource) throws ServletException, IOException {
		responseUnsupportedRequest(httpRequest, httpResponse);
	}

	/**
	 * A handler for HTTP DELETE requests to the list endpoint.
	 *
	 * @param httpRequest
	 *            The HTTP request object.
	 * @param httpResponse
	 *            The HTTP response object.
	 * @throws javax.servlet.ServletException
	 * @throws java.io.IOException
	 */
	void doDeleteList(HttpServletRequest httpRequest,
						 HttpServletResponse httpResponse) throws ServletException, IOException {
		responseUnsupportedRequest(httpRequest, httpResponse);
	}

	/**
	 * A handler for HTTP DELETE requests to the resource endpoint.
	 *
	 * @param httpRequest
	 * @param httpResponse
	 * @param resource
	 *            The ID of the requested resource.
	 * @throws javax.servlet.ServletException
	 * @throws java.io.IOException
	 */
	void doDeleteResource(HttpServletRequest httpRequest,
							  HttpServletResponse httpResponse, String resource) throws ServletException, IOException {
		responseUnsupportedRequest(httpRequest, httpResponse);
	}

	public void doGet(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws ServletException,
			IOException {
		// A request to the bare servlet path goes to the list handler. Anything below it goes to
		// the resource handler, with the remainder that PathMatcher extracts.
		if( PathMatcher.isExactServletPath(httpRequest)) {
			doGetList(httpRequest, httpResponse);
		} else {
			String resource = PathMatcher.getResourcefromPath(httpRequest);
			if (resource != null) {
				doGetResource(httpRequest,httpResponse,resource);
			} else {
				Log.e(TAG,"Error to get resource from path "+httpRequest.getPathInfo());
				QResponse.responseServerError(httpResponse);
			}
		}
	}
	public void doPost(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws ServletException,
			IOException {
		if( PathMatcher.isExactServletPath(httpRequest) ) {
			doPostList(httpRequest, httpResponse);
		} else {
			String resource = PathMatcher.getResourcefromPath(httpRequest);
			if (resource != null) {
				doPostResource(httpRequest, httpResponse,resource);
			} else {
				Log.e(TAG,"Error to get resource from path "+httpRequest.getPathInfo());
				QResponse.responseServerError(httpResponse);
			}
		}
	}
	
	public void doDelete(HttpServletRequest httpRequest,
							 HttpServletResponse httpResponse) throws ServletException, IOException {
		if( PathMatcher.isExactServletPath(httpRequest)) {
			doDeleteList(httpRequest, httpResponse);
		} else {
			String resource = PathMatcher.getResourcefromPath(httpRequest);
			if (resource != null) {
				doDeleteResource(httpRequest, httpResponse, resource);
			} else {
				Log.e(TAG, "Error to get resource from path " + httpRequest.getPathInfo());
				QResponse.responseServerError(httpResponse);
			}
		}
	}
  
  private ContentResolver mResolver;
  private PresenceService mPresenceService;
  private SerialService mSerialService;

  private Context mAndroidContext;
  
	@Override
	public void init(ServletConfig config) throws ServletException {
		// super.init must run first, because getServletContext() reads the config it stores.
		super.init(config);
		mResolver = (ContentResolver)getServletContext().getAttribute("com.sollario.qjetty.contentResolver");
		
		// An attribute missing from the servlet context leaves its field null. Subclasses check
		// getPresenceService() for null before using it.
		mAndroidContext = (Context)config.getServletContext().getAttribute("com.sollario.qjetty.context");
		mPresenceService = (PresenceService) config.getServletContext().getAttribute("com.sollario.presence.PresenceService");
		mSerialService = (SerialService) config.getServletContext().getAttribute("com.sollario.serial.SerialService");

	}
	
	protected Context getAndroidContext() {
		return mAndroidContext;
	}
	
	protected ContentResolver getAndroidContentResolver() {
	  return mResolver;
  }

  protected PresenceService getPresenceService() {
    return mPresenceService;
  }
  
  protected SerialService getSerialService() {
	    return mSerialService;
	  }
}

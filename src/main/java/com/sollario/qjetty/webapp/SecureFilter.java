/*
 * Decides which servlet requests go on down the filter chain, and serves the token endpoint that
 * grants access. A POST to the OAuth path with a JSON body can do two things. The "password" grant
 * checks the "admin" user's password through the content resolver and returns a token pair. The
 * "refresh_token" grant returns a new access token. Other requests pass if their path is public,
 * if they come from the local address, or if they carry "Authorization: Bearer <access token>".
 * The tokens live in static fields, are loaded lazily from app-private files and are guarded by a
 * read-write lock; init must run first so the resolver and Android Context are available.
 */
package com.sollario.qjetty.webapp;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureFilter implements Filter {

    private static final boolean DEBUG = false;

    private static final String TAG = "SecureFilter";

    /**
     * Each name is a file in the app's private storage, opened through the Context, that holds one
     * token as raw text.
     */
    private static final String accessTokenFileName = "access_token";
    private static final String refreshTokenFileName = "refresh_token";

    private ContentResolver mResolver;
    Context mAndroidContext;

    /**
     * Both objects come from servlet context attributes set up elsewhere. mResolver is handed to
     * password verification and mAndroidContext is used for every token file read and write, so
     * both must be present before requests arrive.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        mResolver = (ContentResolver)
                filterConfig.getServletContext().getAttribute("com.sollario.qjetty.contentResolver");
        mAndroidContext = (Context)
                filterConfig.getServletContext().getAttribute("com.sollario.qjetty.context");
    }

    /**
     * Static fields, so every instance of this filter shares one pair. They stay null until they
     * are read from the token files or issued by a login.
     */
    public static String authAccessToken;
    public static String authRefreshToken;

    SecureRandom mRandom = new SecureRandom();

    /**
     * The read lock covers the per-request token check, and the write lock covers issuing or
     * rotating tokens in doOAuth2.
     */
    private ReadWriteLock mTokenWriteLock = new ReentrantReadWriteLock();

    /**
     * Checks run in order: the token endpoint, then public paths, then local callers, then the
     * bearer token. The token endpoint never sets isAuth, so doOAuth2 writes the whole reply and
     * the chain is not called.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        boolean isAuth = false;
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;

        String servletPath = httpRequest.getServletPath();

        if (servletPath != null && PathMatcher.servletPathMatch(servletPath, PathMatcher.OAUTH_SERVLET_PATH)) {
            doOAuth2(httpRequest, httpResponse);
        } else if (servletPath != null && PathMatcher.servletPathStartsWith(servletPath,
                PathMatcher.PUBLIC_SERVLET_PATH)) {
            // public paths need no token
            isAuth = true;
        }
        // local requests skip authentication
        else if (request.getLocalAddr().equals(request.getRemoteAddr())) {
            isAuth = true;
        }
        else {
            // If either token is missing from memory, both are reloaded from files. When no files
            // exist both stay null, and every bearer request is refused until a login issues
            // tokens.
            mTokenWriteLock.readLock().lock();
            try {
                if (authAccessToken == null || authRefreshToken == null) {
                    String[] token = getTokenPair();
                    authAccessToken = token[0];
                    authRefreshToken = token[1];
                }
                String auth = httpRequest.getHeader("Authorization");
                // The prefix match is exact and case sensitive: with access token "abc", "Bearer
                // abc" passes while "bearer abc" or "Bearer  abc" is refused.
                if (auth != null && authAccessToken != null && auth.startsWith("Bearer ")) {
                    if (auth.equals("Bearer " + authAccessToken)) {
                        isAuth = true;
                    } else {
                        QResponse.responseUnAuthorized(httpRequest, httpResponse);
                    }
                } else {
                    QResponse.responseUnAuthorized(httpRequest, httpResponse);
                }
            } finally {
                mTokenWriteLock.readLock().unlock();
            }
        }

        // Refused requests have already received an unauthorized reply, so nothing more is written
        // here.
        if (isAuth) {
            chain.doFilter(request, response);
        }
    }

    public void destroy() {

    }

    /**
     * Takes 130 random bits and prints them in radix 32 (5 bits per digit). That gives at most 26
     * characters from 0-9 and a-v, and fewer when leading digits are zero.
     */
    private String genSecureToken() {
        return new BigInteger(130, mRandom).toString(32);
    }

    private void doOAuth2(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        if (!"POST".equals(request.getMethod())) {
            QResponse.responseDetail(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                    "Only support POST method for authentication request.");
            return;
        }

        // The whole body is read into a buffer; null means reading failed, so the reply is a
        // server error.
        StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
        if (sb == null) {
            QResponse.responseServerError(response);
            return;
        }
        try {
            JSONObject jobj = new JSONObject(sb.toString());
            String grantType = jobj.getString("grant_type");
            if (grantType == null) {
                QResponse.responseBadRequest(response,
                        "Invalid_request; grant_type is necessary to get a token.");
            } else if (grantType.equals("password")) {
                String username = jobj.getString("username");
                String password = jobj.getString("password");
                // Only the username "admin" is accepted; the password check is delegated along
                // with the content resolver.
                if (username.equals("admin") &&
                        QUtils.verifyAdminPassword(password, mResolver)) {
                    mTokenWriteLock.writeLock().lock();
                    try {
                        // An existing in-memory pair is returned unchanged, so repeated logins get
                        // the same tokens. If no request has loaded the files yet, new tokens are
                        // made and overwrite the stored ones.
                        if (authAccessToken == null || authRefreshToken == null) {
                            authAccessToken = genSecureToken();
                            authRefreshToken = genSecureToken();
                            storeTokenPair(authAccessToken, authRefreshToken);
                        }
                        responseToken(response);
                    } finally {
                        mTokenWriteLock.writeLock().unlock();
                    }
                } else {
                    QResponse.responseBadRequest(response,
                            "Invalid_client, make sure username and password is correct.");
                }
            } else if (grantType.equals("refresh_token")) {
                String refreshToken = jobj.getString("refresh_token");
                // The match is against the in-memory refresh token. If that is still null, equals
                // returns false and the refresh is refused.
                if (refreshToken != null && refreshToken.equals(authRefreshToken)) {
                    mTokenWriteLock.writeLock().lock();
                    try {
                        // Only the access token is replaced; the refresh token stays valid. Both
                        // are written back so the files match memory.
                        authAccessToken = genSecureToken();
                        storeTokenPair(authAccessToken, authRefreshToken);
                        responseToken(response);
                    } finally {
                        mTokenWriteLock.writeLock().unlock();
                    }
                } else {
                    QResponse.responseBadRequest(response,
                            "Invalid_client, make sure refresh_token is correct.");
                }
            } else {
                QResponse.responseBadRequest(response, "Unsupported grant_type.");
            }
        } catch (JSONException e) {
            QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
        }
    }

    /**
     * Index 0 holds the access token and index 1 the refresh token; either may be null if its file
     * is absent or unreadable.
     */
    private String[] getTokenPair() {
        String[] token = {retrieveTokenFromFile(accessTokenFileName),
                retrieveTokenFromFile(refreshTokenFileName)};

        return token;
    }

    /**
     * Each byte becomes one char, which holds for the ASCII tokens genSecureToken makes. A missing
     * file yields null silently, another I/O error yields null with a log entry, and an empty file
     * yields "".
     */
    private String retrieveTokenFromFile(String filename) {
        String retVal = null;
        StringBuilder result = new StringBuilder();
        try {
            FileInputStream inputStream = mAndroidContext.openFileInput(filename);
            int ch;
            while ((ch = inputStream.read()) != -1) {
                result.append((char) ch);
            }
            inputStream.close();
            retVal = result.toString();
        } catch(FileNotFoundException e) {
            // do not log this exception
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getTokenPair exception: " + e);
        }

        return retVal;
    }

    /**
     * Each file is written on its own, so a failure on the access file is logged and the refresh
     * file is still attempted.
     */
    private void storeTokenPair(String accessToken, String refreshToken) {
        storeTokenToFile(accessTokenFileName, accessToken);
        storeTokenToFile(refreshTokenFileName, refreshToken);
    }

    /**
     * A null token leaves the file untouched. MODE_PRIVATE replaces any earlier contents.
     */
    private void storeTokenToFile(String fileName, String token) {
        if (token != null) {
            try {
                FileOutputStream outputStream = mAndroidContext.openFileOutput(fileName, Context.MODE_PRIVATE);
                outputStream.write(token.getBytes());
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "store accessToken exception:" + e);
            }
        }

    }

    /**
     * The reply always reports the current static pair with token_type "Bearer". The caller holds
     * the write lock, so the pair cannot change while it is written.
     */
    private void  responseToken(HttpServletResponse response) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("access_token", authAccessToken);
            jsonObj.put("refresh_token", authRefreshToken);
            jsonObj.put("token_type", "Bearer");
        } catch (JSONException e) {
            Log.e(TAG, "Error to put json: " + e);
            e.printStackTrace();
        }
        PrintWriter writer = response.getWriter();
        writer.println(jsonObj.toString());
        response.setStatus(HttpServletResponse.SC_OK);
    }


}

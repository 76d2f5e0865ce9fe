package com.privivia.qikulogin.util;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Thin Commons HttpClient wrappers. Each returns the response body, even on a non-200 status,
 * which is only logged. Each returns null when the request throws.
 */
public class HttpClientUtil {
	/**
	 * This proxy is applied only when isNeedProxy is true, and every shorter overload passes
	 * false.
	 */
	private static final int PROXY_PORT = Integer.getInteger("qikulogin.proxyPort", 8087);
	private static final String PROXY_IP = System.getProperty("qikulogin.proxyHost", "192.168.0.215");

	/**
	 * doGet
	 * 
	 * @param netUrl
	 *            the net url,include the client parameter
	 * @return
	 */
	public static String doGet(String netUrl) {
		return doGet(netUrl, false);
	}

	/**
	 * doGet
	 * 
	 * @param netUrl
	 *            the net url,include the client parameter
	 * @param isNeedProxy
	 * @return
	 */
	public static String doGet(String netUrl, boolean isNeedProxy) {
		// No socket timeout is set here, so reads wait as long as the library default allows.
		String responseBody = null;
		HttpClient httpClient = new HttpClient();
		if (isNeedProxy) {
			httpClient.getHostConfiguration().setProxy(PROXY_IP, PROXY_PORT);
		}

		// This charset is used for request content that does not name one itself.
		httpClient.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");
		GetMethod method = new GetMethod(netUrl);

		try {
			int statusCode = httpClient.executeMethod(method);
			if (statusCode != HttpStatus.SC_OK) {
				System.err.println("Method failed:" + method.getStatusLine());
			}
			responseBody = method.getResponseBodyAsString();
			System.out.println("responseBody:" + responseBody);
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			method.releaseConnection();
		}
		return responseBody;
	}

	/**
	 * doPost
	 * 
	 * @param netUrl
	 *            the net url,include the client parameter
	 * @param parameters
	 *            the http parameters,
	 * @return
	 */
	public static String doPost(String netUrl, NameValuePair[] parameters) {
		// Default socket timeout is 3000 ms.
		return doPost(netUrl, parameters, false, 3000);
	}

	/**
	 * doPost
	 * 
	 * @param netUrl
	 *            the net url,include the client parameter
	 * @param parameters
	 *            the http parameters,
	 * @param timeout
	 * @return
	 */
	public static String doPost(String netUrl, NameValuePair[] parameters, int timeout) {
		return doPost(netUrl, parameters, false, timeout);
	}

	/**
	 * doPost
	 * 
	 * @param netUrl
	 *            the net url,include the client parameter
	 * @param parameters
	 *            the http parameters,
	 * @param isNeedProxy
	 * @param timeout
	 * @return
	 */
	public static String doPost(String netUrl, NameValuePair[] parameters, boolean isNeedProxy, int timeout) {
		String responseBody = null;

		// A fresh connection manager is built per call. The timeout is the socket read timeout in
		// milliseconds.
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		connectionManager.closeIdleConnections(100);
		connectionManager.getParams().setSoTimeout(timeout);

		HttpClient httpClient = new HttpClient(connectionManager);
		if (isNeedProxy) {
			httpClient.getHostConfiguration().setProxy(PROXY_IP, PROXY_PORT);
		}

		httpClient.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");

		// Start time, so the log below shows round-trip milliseconds.
		long start = System.currentTimeMillis();
		PostMethod method = new PostMethod(netUrl);
		method.setRequestHeader("Content-type", "application/x-www-form-urlencoded");
		if (parameters != null) {
			method.setRequestBody(parameters);
		}

		try {
			int statusCode = httpClient.executeMethod(method);
			if (statusCode != HttpStatus.SC_OK) {
				System.err.println("HttpClientUtil:Method failed:" + method.getStatusLine());
			}
			responseBody = method.getResponseBodyAsString();
			System.out.println((System.currentTimeMillis() - start) + " ResponseBody:\n" + responseBody);
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			method.releaseConnection();
			connectionManager.shutdown();
		}
		return responseBody;
	}

	/**
	 * doPost
	 * 
	 * @param netUrl
	 *            the net url,include the client parameter
	 * @param queryString
	 *            the query string of the request
	 * @return
	 */
	public static String doPost(String netUrl, String queryString) {
		return doPost(netUrl, queryString, false);
	}

	/**
	 * doPost
	 * 
	 * @param netUrl
	 *            the net url,include the client parameter
	 * @param queryString
	 *            the query string of the request
	 * @param isNeedProxy
	 * @return
	 */
	public static String doPost(String netUrl, String queryString, boolean isNeedProxy) {
		// queryString is appended to the URL, and no body is set.
		String responseBody = null;
		HttpClient httpClient = new HttpClient();
		if (isNeedProxy) {
			httpClient.getHostConfiguration().setProxy(PROXY_IP, PROXY_PORT);
		}
		httpClient.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");
		long start = System.currentTimeMillis();
		PostMethod method = new PostMethod(netUrl);
		if (queryString != null) {
			method.setQueryString(queryString);
		}

		try {
			int statusCode = httpClient.executeMethod(method);
			if (statusCode != HttpStatus.SC_OK) {
				System.err.println("Method failed:" + method.getStatusLine());
			}
			responseBody = method.getResponseBodyAsString();
			System.out.println((System.currentTimeMillis() - start) + " ResponseBody:\n" + responseBody);
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			method.releaseConnection();
		}
		return responseBody;
	}
}

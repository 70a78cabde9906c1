/*
 * Base for background calls to a JSON web service. doInBackground posts the task's parameters to
 * the URL that ProxyManager builds from getPackage and getMethod, reads the whole reply into a
 * string and passes it on. Subclasses override getPackage and usually onPostExecute, turning that
 * string into a typed object with retreiveObject before calling this class's onPostExecute. That
 * final step shows a toast for a missing result or an ErrorVO and then reports to the listener,
 * keyed by the method name. The listener also supplies the Context used for toasts and for
 * ProxyManager setup.
 */
package com.weldanor.potati.security.task.json;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.weldanor.potati.security.R;
import com.weldanor.potati.security.data.model.ErrorVO;
import com.weldanor.potati.security.listener.IJsonAsyncTaskListener;
import com.weldanor.potati.security.manager.ProxyManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.util.url.SSLSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

public class AbstractJsonAsyncTask extends AsyncTask<Object, Object, Object> {
	
	/**
	 * Socket read timeout in milliseconds (30 s); the connection timeout below is 10 s.
	 */
	private static final int TIME_OUT_SOCKET = 30000;
	private static final int TIME_OUT_CONNECTION = 10000;
	/**
	 * Remote method name; it keys both the request URL and the listener callbacks.
	 */
	protected String method;
	private IJsonAsyncTaskListener listener;
	
	public AbstractJsonAsyncTask(IJsonAsyncTaskListener listener, String method) {
		
		this.listener = listener;
		this.method = method;
		
		if (listener != null) {
			// ProxyManager is set up here, before any request builds its URL or reads the session
			// id; without a listener this step is skipped.
			ProxyManager.initialize(listener.getApplicationContext());
		}
	}
	
	/**
	 * The base returns null; subclasses return the service package that ProxyManager.getJsonUrl
	 * combines with the method.
	 */
	public String getPackage() {
		return null;
	}
	
	public String getMethod() {
		return method;
	}
	
	public Context getContext() {
		return listener != null ? listener.getApplicationContext() : null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		
		// A null stream means the request failed or the status was not 200, and it leads to a null
		// result.
		InputStream result = retrieveStream(ProxyManager.getJsonUrl(getPackage(), getMethod()), params);
		String resultString = null;
		
		if (result != null) {
			resultString = retrieveString(result);			
			// retrieveString has already closed the stream, so a failure of this second close is
			// ignored.
			try {
				result.close();
			} catch (IOException e) {
			}
			
			// A reply that arrives after the task was cancelled is dropped.
			if (isCancelled()) {
				resultString = null;
			}
		}
		
		return resultString;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		
		// A null result or an ErrorVO gets a long toast, with either the default error text or the
		// server's description.
		if (result == null) {
			ToastManager.makeText(getContext(), R.string.toast_error_json_default, Toast.LENGTH_LONG).show();
		}
		else if (result instanceof ErrorVO) {
			ToastManager.makeText(getContext(), ((ErrorVO) result).description, Toast.LENGTH_LONG).show();
		}

		if (listener != null) {
			// The listener never receives null: a missing result is reported as Boolean false.
			listener.onJsonTaskComplete(getMethod(), result == null ? false : result);
		}
	}
	
	@Override
	protected void onCancelled() {
		
		if (listener != null) {
			listener.onJsonTaskCancel(getMethod());
		}
	}
	
	/**
	 * Reads the stream as UTF-8 and joins its lines with no separator, because readLine drops line
	 * ends. Read errors are swallowed, so a partial body or "" can come back, and a non-null
	 * stream is closed before returning.
	 */
	protected String retrieveString(InputStream result) {
		
		String responseText = "";
	
		if (result == null) {
			return responseText;
		} else {
			
			try {
				
				InputStreamReader input = new InputStreamReader(result, "UTF-8");
				BufferedReader buffer = new BufferedReader(input);
				
				try {
					
					String line = null;
					while((line = buffer.readLine()) != null) {
						responseText += line;
					}

				} catch (IOException e) {
				} catch (Exception e) {
				} finally {
					try {
						input.close();
					} catch (IOException e) {
					} catch (Exception e) {
					}
				}

			} catch (UnsupportedEncodingException e) {
			}

			try {
				result.close();
			} catch (Exception e) {
			}
		}
		
		return TextUtils.isEmpty(responseText) ? "" : responseText;
	}
	
	/**
	 * Parses the text with Gson into cls. Malformed JSON gives null instead of an exception, which
	 * lets subclasses go on to try the next type.
	 */
	protected Object retreiveObject(String responseText, Class<? extends Object> cls) {
		
		Object resultObject = null;
		try {
			Gson gson = new Gson();
			resultObject = gson.fromJson(responseText, cls);
		} catch (JsonSyntaxException e) {
		} catch (JsonIOException e) {
		}
		
		return resultObject;
	}
	
	/**
	 * Registers an https scheme on port 443 with the client's connection manager, using a TLS
	 * socket factory with browser-compatible host name checks, and builds a new client that keeps
	 * the old parameters; any setup error gives null.
	 */
	private HttpClient sslClient(HttpClient client) {
		
		HttpClient result = null;
		
		try {
			// Default trust managers: server certificates are checked against the system store
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, null, null);
			SSLSocketFactory ssf = new SSLSocketFactory(ctx);
			ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			ClientConnectionManager ccm = client.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			Scheme scheme = new Scheme("https", ssf, 443);
			sr.register(scheme);
			result = new DefaultHttpClient(ccm, client.getParams());
		} catch (Exception ex) {
		}
		
		return result;
	}

	protected InputStream retrieveStream(String url, Object[] params) {

		InputStream input = null;

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT_SOCKET);
		HttpClient client = sslClient(new DefaultHttpClient(httpParameters));

		try {

			HttpPost postRequest = new HttpPost(url);

			try {
				
				String fParams = "";
				// Simple values go into the JSON array as they are; any other object goes in as
				// its Gson JSON text, which the array then quotes as a string.
				if (params != null && params.length > 0) {

					Gson gson = new Gson();
					JSONArray array = new JSONArray();
					for (Object o : params) {
						if (o instanceof String || o instanceof Integer
								|| o instanceof Boolean || o instanceof Date || o == null) {
							array.put(o);
						} else {
							array.put(gson.toJson(o));
						}
					}
					fParams = array.toString();
					
					// Strips those quotes: a lone non-String argument loses the quote just inside
					// each bracket, and with several arguments the quotes around each {…} are
					// removed; a single Integer 5 gives [5], which has nothing to strip.
					if (params.length == 1 && !(params[0] instanceof String)) {
						fParams = fParams.replace("[\"", "[").replace("\"]", "]");
					}
					else if (params.length > 1) {
						fParams = fParams.replace("\"{", "{").replace("}\"", "}");
					}
				}

				// The arguments travel in the amfphp_params form field and the session id in
				// PHPSESSID, both URL-encoded as UTF-8.
				List<NameValuePair> httpPairs = new ArrayList<NameValuePair>(2);
				httpPairs.add(new BasicNameValuePair("amfphp_params", fParams));
				httpPairs.add(new BasicNameValuePair("PHPSESSID", ProxyManager.getSessionId()));
				
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(httpPairs, "UTF-8");
				postRequest.setEntity(entity);

			} catch (UnsupportedEncodingException e) {
				Log.w(getClass().getSimpleName(), "Error " + e.toString() + " for URL " + url);
				return null;
			}

			try {
				
				HttpResponse getResponse = client.execute(postRequest);
				final int statusCode = getResponse.getStatusLine().getStatusCode();
				// Any status other than 200 gives null without reading the body.
				if (statusCode != HttpStatus.SC_OK) {
					Log.w(getClass().getSimpleName(), "Error " + statusCode + " for URL " + url);
					return null;
				}

				HttpEntity getResponseEntity = getResponse.getEntity();
				try {
					// The stream is returned open; the caller reads it and closes it.
					input = getResponseEntity.getContent();
				} catch (IllegalStateException e) {
					// On each failure the request is aborted to release the connection, and null
					// is returned.
					postRequest.abort();
					Log.w(getClass().getSimpleName(), "Error for URL " + url, e);
					input = null;
				} catch (IOException e) {
					postRequest.abort();
					Log.w(getClass().getSimpleName(), "Error for URL " + url, e);
					input = null;
				} catch (Exception e) {
					postRequest.abort();
					Log.w(getClass().getSimpleName(), "Error for URL " + url, e);
					input = null;
				}

			} catch (ClientProtocolException e) {
				postRequest.abort();
				Log.w(getClass().getSimpleName(), "Error for URL " + url, e);
				input = null;
			} catch (IOException e) {
				postRequest.abort();
				Log.w(getClass().getSimpleName(), "Error for URL " + url, e);
				input = null;
			} catch (Exception e) {
				postRequest.abort();
				Log.w(getClass().getSimpleName(), "Error for URL " + url, e);
				input = null;
			}

		} catch (IllegalArgumentException e1) {
			// Reached when HttpPost cannot parse the URL.
			Log.w(getClass().getSimpleName(), "Error for URL " + url, e1);
			input = null;
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "Error for URL " + url, e);
			input = null;
		}

		return input;
	}

}

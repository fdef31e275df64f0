/*
 * Asks a web suggestion service for search-word suggestions over HTTP and returns them as a list
 * of strings, empty on any failure.
 */
package jp.co.raldetia.ClipboxImageSearch.Entity;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.Util.Logger;

public class BingApiManager {
	//サジェストAPIのアドレス (システムプロパティ bing.api.url で差し替え可能)
	private static final String DEFAULT_API_URL = "http://api.bing.com/osjson.aspx";
	
	//サジェストの取得 (queryはエンコード済み)
	public static List<String> requestSuggestions(String market, String query) {
		List<String> list = new ArrayList<String>();
		
		try {
			// Both values are appended without encoding: query 'red%20car' and market 'ja-JP' give
			// '?query=red%20car&market=ja-JP' after the base address.
			URL url = new URL(System.getProperty("bing.api.url", DEFAULT_API_URL) + "?query=" + query + "&market=" + market);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Connecting and reading each give up after ten seconds; the resulting exception ends
			// in the catch below.
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int length;
			while ((length = is.read(buff)) > 0) {
				os.write(buff, 0, length);
			}
			is.close();
			
			// ["query", ["suggestion 1", "suggestion 2", ...]]
			JSONArray suggestions = new JSONArray(os.toString("UTF-8")).getJSONArray(1);
			for (int i = 0; i < suggestions.length(); i++) {
				list.add(suggestions.getString(i));
			}
		} catch (Exception e) {
			Logger.d("requestSuggestions: " + e);
			// A failure partway through parsing returns an empty list, never a partial one, so
			// callers cannot tell a failure from no suggestions.
			list.clear();
		}
		
		return list;
	}
}

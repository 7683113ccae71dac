/*
 * Finds enabled remote help servers in the help preferences and fetches a response from them:
 * queryAllRemoteSites checks the remoteHelpOn setting, builds base URLs with getRemoteSites, then
 * tries each in turn through readURL and returns the first stream obtained.
 */
package com.ibm.ccl.ua.wizards.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.help.internal.base.remote.PreferenceFileHandler;

public class RemoteHelpUtility {

	public static boolean isRemoteHelpEnabled(){
		InstanceScope instance = new InstanceScope();
		// Defaults to true, so remote help counts as on when the preference was never set.
		return Platform.getPreferencesService().getBoolean("org.eclipse.help.base", "remoteHelpOn", true, new IScopeContext[] {instance});
	}
	
	/**
	 * Queries remote sites. query is appended to each enabled site's URL and the
	 * first response stream obtained is returned.
	 */
	public static InputStream queryAllRemoteSites(String query){
		if(!RemoteHelpUtility.isRemoteHelpEnabled())
			return null;
		ArrayList sites = getRemoteSites();
		for(int s = 0; s < sites.size(); ++s){
			String url = (String)sites.get(s);
			// The query is appended with no separator, so it must carry its own leading slash or
			// question mark.
			url += query;
			InputStream in = null;
			try {
				in = readURL(new URL(url));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if(in != null)
				return in;
		}
		return null;
	}
	
	public static ArrayList getRemoteSites(){
		PreferenceFileHandler prefHandler = new PreferenceFileHandler();
		String[] host = prefHandler.getHostEntries();
		String[] port = prefHandler.getPortEntries();
		String[] path = prefHandler.getPathEntries();
		String[] isEnabled = prefHandler.isEnabled();
		ArrayList sites = new ArrayList();
		for(int i = 0; i < isEnabled.length; ++i){
			if(isEnabled[i].equals("true")){
				sites.add("http://"+host[i]+":"+port[i]+path[i]);
			}
		}
		return sites;
	}
	
	public static InputStream readURL(URL url){
		try{
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			InputStream in = conn.getInputStream();
			// Only HTTP 200 returns the stream; any other status or an IOException gives null.
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				return in;
		}catch(IOException e){
			e.printStackTrace();
		}
		return null;
	}
	
}

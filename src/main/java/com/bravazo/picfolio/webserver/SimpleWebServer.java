package com.bravazo.picfolio.webserver;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.bravazo.picfolio.Application;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The app's web server for cast and VLC: nanohttpd's, which serves the files under its roots, and the device item
 * that CastActivity.getVideoURL hands on (share), whose path is "/" + its content:// URI, through the
 * ContentResolver.
 */
public class SimpleWebServer extends fi.iki.elonen.SimpleWebServer {

	/** The one device item that the app has handed on; the server gives no other. */
	private volatile String mShared;

	public SimpleWebServer(String host, int port, List<File> roots, boolean quiet) {
		super(host, port, roots, quiet);
	}

	public void share(String contentUri) {
		mShared = contentUri;
	}

	@Override
	public Response serve(IHTTPSession session) {
		String path = session.getUri().substring(1); // nanohttpd has decoded it
		if (!path.startsWith(ContentResolver.SCHEME_CONTENT + ":"))
			return super.serve(session);
		if (!path.equals(mShared))
			return getNotFoundResponse();
		Uri item = Uri.parse(path);
		ContentResolver resolver = Application.sInstance.getContentResolver();
		try {
			AssetFileDescriptor fd = resolver.openAssetFileDescriptor(item, "r");
			// nanohttpd sends a length that the resolver does not know (below 0) chunked
			return newFixedLengthResponse(Response.Status.OK, resolver.getType(item), fd.createInputStream(), fd.getLength());
		}
		catch (IOException | RuntimeException e) {
			return getNotFoundResponse();
		}
	}
}

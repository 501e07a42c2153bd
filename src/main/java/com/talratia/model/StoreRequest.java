package com.talratia.model;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.NCIApp;

import org.json.JSONArray;

import app.common.ServerResult;

/**
 * The list of stores we receive from the server
 * bundled with the fetch mode and location of the request.
 */
public class StoreRequest extends
ServerResult<JSONArray, Object> {
	/**
	 * An error result keeps only the error and stack trace; a success keeps the data.
	 */
	public static StoreRequest create(
			ServerResult<JSONArray, ?> request,
			Object requestId, NCIApp.FetchMode mode, LatLng location) {
		return request.hasError() ?
				new StoreRequest(request, mode, requestId, location)
		: new StoreRequest(request.getValue(), mode, requestId,
				location);
	}

	/**
	 * The fetch mode and location are carried with the result so the handler knows how the request
	 * was made.
	 */
	public final NCIApp.FetchMode fetchMode;
	public final LatLng location;

	private StoreRequest(ServerResult<JSONArray, ?> request,
			NCIApp.FetchMode fetchMode, Object requestId, LatLng location) {
		super(request.getError(), request.getStackTrace(), requestId);
		this.fetchMode = fetchMode;
		this.location = location;
	}

	private StoreRequest(JSONArray jsonArray, NCIApp.FetchMode fetchMode,
			Object requestId, LatLng location) {
		super(jsonArray, requestId);
		this.fetchMode = fetchMode;
		this.location = location;
	}
}

package org.drareria.tpv.util;

import java.util.List;

import org.json.JSONObject;
import org.drareria.webservice.resources.ReturnCodes;

public class JsonUtils {
	public static final int INDENT = 2;
	
	
	/**
	 * Produces "command" and "result", and adds an "error" object with code and message only when
	 * the code is positive.
	 */
	public static String jsonReturnString(String command, ReturnCodes error) {
		JSONObject ret = new JSONObject();
	    ret.put("command", command);
	    ret.put("result", error.name());
	    if(error.getCode() > 0) {
	    	JSONObject error_code = new JSONObject();
	    	error_code.put("code", error.getCode());
	    	error_code.put("message", error.getMessage());
	    	ret.put("error", error_code);
	    }
		return ret.toString(INDENT);
	}

	public static String jsonReturnString(String command, List<String> string_params, List<byte[]> byte_params, ReturnCodes error) {
		JSONObject ret = new JSONObject();
	    ret.put("command", command);
	    ret.put("result", error.name());
	    if(error.getCode() > 0) {
	    	JSONObject error_code = new JSONObject();
	    	error_code.put("code", error.getCode());
	    	error_code.put("message", error.getMessage());
	    	ret.put("error", error_code);
	    }
	    
	    JSONObject out = new JSONObject();
	    if(string_params != null && string_params.size() > 0) {
			for(String param : string_params) {
				out.put(param, param);
			}
	    }
	    if(byte_params != null && byte_params.size() > 0) {
			for(byte[] param : byte_params) {
				String encoded = Base64.encode(param);
				out.put(encoded, encoded);
			}
	    }
	    ret.put("return-params", out);
		return ret.toString(INDENT);
	}
	

	public static String jsonReturnExceptionString(String command, Throwable exception) {
		// Requires exception_thrown to have a positive code. Otherwise "/error" is absent and
		// query returns null.
		String exception_error = JsonUtils.jsonReturnString(command, ReturnCodes.exception_thrown);
		JSONObject ret = new JSONObject(exception_error);
		JSONObject error = (JSONObject)ret.query("/error");
	    error.put("exception-message", exception.getMessage());
	    // String.valueOf renders a missing cause as "null" rather than throwing.
	    error.put("cause", String.valueOf(exception.getCause()));
		return ret.toString(INDENT);
	}
	
	/**
	 * Return JsonReturnString as JSONObject
	 */
	public static JSONObject jsonReturnOk(String command) {
		// Parses the string form back so the result has the same fields as jsonReturnString.
		return new JSONObject(JsonUtils.jsonReturnString(command, ReturnCodes.OK));
	}
}

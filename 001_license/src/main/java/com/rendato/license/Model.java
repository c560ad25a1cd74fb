package com.rendato.license;

/**
 * Entry of License.models. No file says what a model holds, so it holds nothing.
 */
public class Model {

	public String toJsonString() {
		return "{}";
	}
}

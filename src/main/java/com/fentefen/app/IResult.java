/*
 * Callback through which both workers report an integer result code.
 */
package com.fentefen.app;

public interface IResult {

	void onResult(String data, int resultCode);
}

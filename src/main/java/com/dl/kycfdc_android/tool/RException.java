/*
 * Declares a package-private unchecked exception that carries only a message.
 */
package com.dl.kycfdc_android.tool;

final class RException extends RuntimeException
{

	RException(String string)
	{
		super(string);
	}

}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.dl.kycfdc_android.tool;

public class KycfLogClass {
}

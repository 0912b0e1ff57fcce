// Stand-in for Google Play services' ApiException: a failed call with its status code
// (12501 is a cancelled sign-in, 4 is sign-in required).
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("$statusCode")

/*
 * Callback through which SetNewPasswordDialog delivers the accepted password to its context.
 */
package com.melvidex.photo;

interface SetPasswordDialogProcessor
{
	void ProcessPasswordsMatch(String aPassword);
}

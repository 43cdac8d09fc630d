/*
 * Declares one callback, ProcessPasswordOK, for password dialog users.
 */
package com.melvidex.photo;

interface PasswordDialogProcessor {
	   void ProcessPasswordOK();
}

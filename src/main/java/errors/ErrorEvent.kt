/*
 * Carries an error message as a plain value.
 */
package errors

class ErrorEvent(val message: String)

/*
 * Three filters: all contacts, phone numbers only, or email addresses only.
 */
package app.core2;

public enum ContactFilter {

	All,

	PhoneNumber,

	EmailAddress

}

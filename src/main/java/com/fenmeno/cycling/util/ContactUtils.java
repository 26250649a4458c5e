/*
 * Reads the device contacts provider through a ContentResolver and hands each contact to a
 * caller-supplied visitor, optionally filling in its first phone number and first email address;
 * it also collects formatted postal addresses for one contact URI. forEachContact walks the
 * contacts table row by row and issues a separate phone query and email query per row, keyed on
 * that row's contact id, stopping early when the visitor returns Break. Every query goes through
 * query, which turns a SecurityException into a null cursor, so a denied permission yields no
 * visits or an empty address array instead of an exception.
 */
package com.fenmeno.cycling.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactUtils 
{
	@SuppressWarnings("unused")
	private static final String TAG = ContactUtils.class.getSimpleName();
	
	private ContactUtils()
	{
	}
	
	/**
	 * Mutable record that forEachContact reuses for every row, so a visitor that keeps a reference
	 * sees it overwritten by the next contact and must copy the fields it needs; fields the chosen
	 * Type does not request are set to "" rather than left null.
	 */
	public static final class Contact
	{
		public String id;
		public String displayName;
		public String phoneNumber;
		public String normalizedNumber;
		public String email;
	}
	
	/**
	 * Returning Break ends the walk after the current contact; any other result moves on to the
	 * next row.
	 */
	public interface Visitor
	{
		public static enum Result
		{
			Continue,
			Break
		}
		
		Result visit(Contact contact);
	}
	
	/**
	 * All runs both the phone and the email lookup per contact, PhoneNumber only the phone lookup,
	 * EmailAddress only the email lookup.
	 */
	public static enum Type
	{
		All,
		PhoneNumber,
		EmailAddress
	}
	
	/**
	 * Requests every column with no selection arguments and no sort order; the result is null both
	 * when the resolver returns null and when permission is denied, so each caller checks for
	 * null.
	 */
	private static Cursor query(ContentResolver resolver, Uri uri, String select)
	{
		Cursor cursor = null;
		try
		{
			cursor = resolver.query(uri, null, select, null, null);
		}
		catch (SecurityException e)
		{
		}
		return cursor;
	}
	
	/**
	 * Removes every hyphen and space, so "090-1234 5678" becomes "09012345678"; other characters
	 * such as "+" or parentheses stay. The argument must be non-null, which forEachContact ensures
	 * by defaulting to "".
	 */
	public static String normalizePhoneNumber(String phoneNumber)
	{
		return phoneNumber.replaceAll("-", "").replaceAll(" ", "");
	}
	
	public static void forEachContact(Context context, Type queryType, Visitor visitor)
	{
		ContentResolver resolver = context.getContentResolver();
		
		Cursor contactCursor = query(resolver, ContactsContract.Contacts.CONTENT_URI, null);
		if (contactCursor != null)
		{
			if (contactCursor.moveToFirst())
			{
        // Holds whether the visitor asked to continue; it is tested before moveToNext, so Break
        // stops without advancing the cursor.
        boolean next;
        Contact contact = new Contact();
				do
				{
        	contact.id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
        	contact.displayName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        	
					if (queryType == Type.All || queryType == Type.PhoneNumber)
        	{
        		// Index 0 holds the raw number and index 1 the normalized one; both start as "" so
        		// normalizePhoneNumber never receives null when the contact has no phone row or a
        		// column is null.
        		String[] photoNumbers = new String[] { "", "" };
        		Cursor numberCursor = query(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
        				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contact.id);
        		if (numberCursor != null) {
        			// Only the first phone row is read; further numbers for the same contact are
        			// ignored.
        			if (numberCursor.moveToFirst()) {
        				String number = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        				if (number != null) { photoNumbers[0] = number; }
        				number = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
        				if (number != null) { photoNumbers[1] = number; }
        			}
        			numberCursor.close();
        		}
        		
        		contact.phoneNumber = normalizePhoneNumber(photoNumbers[0]);
        		contact.normalizedNumber = normalizePhoneNumber(photoNumbers[1]);
        	}
        	else { 
        		contact.phoneNumber = ""; contact.normalizedNumber = ""; 
        	}
        	
        	if (queryType == Type.All || queryType == Type.EmailAddress)
        	{
        		// Stays "" when the contact has no email row; otherwise only the first row's
        		// address is used.
        		String contactEmail = "";
        		Cursor emailCursor = query(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
        				ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contact.id);
        		if (emailCursor != null) {
        			if (emailCursor.moveToFirst()) {
        				contactEmail = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        			}
        			emailCursor.close();
        		}
        		
        		contact.email = contactEmail;
        	}
        	else { contact.email = ""; }
        	
        	new StringBuilder().append("tag ").append(contact.displayName).append(" ").append(contact.phoneNumber).append(" ").append(contact.normalizedNumber);
        	
        	// Any result other than Break, including null, continues the loop.
        	next = (visitor.visit(contact) != Visitor.Result.Break);
				} while (next && contactCursor.moveToNext());
			}
			// Reached both after the last row and after an early Break, so the contact cursor is
			// always closed once opened.
			contactCursor.close();
		}
	}
	
	/**
	 * Reads _ID from the first row of contactUri, then returns the FORMATTED_ADDRESS of every
	 * StructuredPostal row for that id in cursor order; a missing contact row, a null cursor or no
	 * address rows all give an empty array.
	 */
	public static String[] getPostalAddresses(Context context, Uri contactUri)
	{
    ContentResolver cr = context.getContentResolver();
    Cursor c = query(cr, contactUri, null);
    if ((c != null) && c.moveToFirst()) {

      String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

      Cursor addressCursor = query(cr,
      		ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
          ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + id);

      if ((addressCursor != null) && addressCursor.moveToFirst()) {

        String[] addresses = new String[addressCursor.getCount()];
        // The cursor advances in the increment part, so the final moveToNext past the last row is
        // harmless because i then equals the length and the loop ends.
        for (int i = 0; i < addresses.length; i++, addressCursor.moveToNext()) {
          addresses[i] =
              addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
        }
        // Both cursors are closed before the early return; the fall-through path closes them below
        // instead.
        addressCursor.close();

        c.close();
        
        return addresses;
      }
      
      if (addressCursor != null) { addressCursor.close(); }
    }
    if (c != null) { c.close(); }
    
    return new String[0];
	}
}

/*
 * String constants naming the authentication levels given to user info.
 */
package ischool.dsa.security;

public class AuthenticLevel {
	public static final String Normal = "Normal";
	public static final String Enhanced = "Enhanced";
}

/*
 * Supplies a target URL plus the string it was derived from.
 */
package ischool.dsa.client.target;

public interface ITargetURLProvider {
    String getTargetURL();

    String getOriginal();
}

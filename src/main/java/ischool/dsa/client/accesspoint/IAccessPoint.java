/*
 * Describes a named access point: active flag, relative URLs, memo, caption and catalog.
 */
package ischool.dsa.client.accesspoint;

import java.util.Set;

public interface IAccessPoint {
    boolean isActive();

    String getName();

    Set<String> getRelativeURLs();

    String getMemo();

    String getCaption();

    /**
     * 取得 access point 所屬目錄
     */
    String getCatalog();
}

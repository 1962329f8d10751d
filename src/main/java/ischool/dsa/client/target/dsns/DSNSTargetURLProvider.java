/*
 * Resolves the name once in the constructor: http or https strings are used as-is, others go to
 * AccessPoint.getDoorwayURL. Both getters just return stored values, so later calls repeat no
 * lookup.
 */
package ischool.dsa.client.target.dsns;

import ischool.dsa.client.accesspoint.AccessPoint;
import ischool.dsa.client.target.ITargetURLProvider;

public class DSNSTargetURLProvider implements ITargetURLProvider {

    private String _targetURL;
    private String _original;

    public DSNSTargetURLProvider(String dsnsName) {
        _original = dsnsName;

        // 如果是 http:// 或 https:// 開頭的字串，就直接當成網址來用。
        String lowName = dsnsName.toLowerCase();
        if (lowName.startsWith("http://") || lowName.startsWith("https://"))
            _targetURL = dsnsName;
        else
            _targetURL = AccessPoint.getDoorwayURL(dsnsName);
    }

    public String getTargetURL() {
        return _targetURL;
    }

    public String getOriginal() {
        return _original;
    }

}

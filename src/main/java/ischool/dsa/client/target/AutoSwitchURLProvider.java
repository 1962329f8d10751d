package ischool.dsa.client.target;

import ischool.dsa.client.target.dad.DadTargetURLProvider;

/**
 * 會自動判斷使用 DadName 或是 URL。
 */
public class AutoSwitchURLProvider implements ITargetURLProvider {
    private ITargetURLProvider _provider;
    private String _original;

    public AutoSwitchURLProvider(String urlOrDsnsName) {
        _original = urlOrDsnsName;
        if (urlOrDsnsName.toLowerCase().startsWith("http://")
                || urlOrDsnsName.toLowerCase().startsWith("https://"))
            _provider = new SingleTargetURLProvider(urlOrDsnsName);
        else
            _provider = new DadTargetURLProvider(urlOrDsnsName);
    }

    public String getTargetURL() {
        return _provider.getTargetURL();
    }

    /**
     * Returns the constructor argument unchanged, whichever provider was chosen.
     */
    public String getOriginal() {
        return _original;
    }

}

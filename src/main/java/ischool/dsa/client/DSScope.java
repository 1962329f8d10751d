/*
 * Represents a requested service scope as an application name plus a contract name, where "*"
 * stands for every contract of that application. Scopes come from an XML element holding a DAD
 * name, from a comma-separated string, or from the empty() placeholder. validScope then checks
 * whether a requested application and contract pair falls inside this scope.
 */
package ischool.dsa.client;

import ischool.dsa.utility.StringHelper;
import ischool.dsa.utility.dad.DADName;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 用來指示應用程式想要請求哪個服務。
 */
public class DSScope {

    public final static String UNSPECIFIED_CONTRACT = "*";

    /**
     * 服務的應用程式名稱。如果 contract name 為 *，一併要求所有的 contract。
     */
    private String _application;

    /**
     * 服務的合約名稱
     */
    private String _contract;

    /**
     * Only the private constructor sets this to true, so only empty() gives an empty scope, and a
     * scope built with blank strings through the public constructor is not empty.
     */
    private boolean _isEmpty;

    private DSScope() {
        _application = "";
        _contract = UNSPECIFIED_CONTRACT;
        _isEmpty = true;
    }

    public DSScope(String application, String contract) {
        _application = application;
        _contract = contract;
        _isEmpty = false;
    }

    public String getApplication() {
        return _application;
    }

    public String getContract() {
        return _contract;
    }

    public boolean isDsnsApplicationName() {
        String lower = _application.toLowerCase();

        if (lower.startsWith("http://") || lower.startsWith("https://"))
            return false;
        return true;
    }

    public boolean isSpecifiedContract() {
        if (_contract.equals(UNSPECIFIED_CONTRACT))
            return false;
        return true;
    }

    public boolean isEmpty() {
        return _isEmpty;
    }

    /**
     * The application must match exactly and case-sensitively; after that, a "*" scope accepts any
     * contract, so "app:*" accepts ("app", "c2") while "app:c1" accepts only "c1".
     */
    public boolean validScope(String appName, String contractName) {

        if (!appName.equals(_application))
            return false;

        // check contract
        if (!this.isSpecifiedContract())
            return true;
        if (_contract.equals(contractName))
            return true;
        return false;
    }

    /**
     * The other scope's contract is compared as plain text, so a specific scope given a "*" scope
     * returns false.
     */
    public boolean validScope(DSScope scope) {
        return validScope(scope.getApplication(), scope.getContract());
    }

    @Override
    public String toString() {
        // An empty contract prints the bare application name, while "*" prints as "app:*".
        if (_contract.isEmpty())
            return _application;
        return _application + ":" + _contract;
    }

    static public final DSScope empty() {
        return new DSScope();
    }

    // Element text is a DAD name (application:contract)
    static public final DSScope load(Element source) {
        if (source == null)
            return empty();
        String unit = source.getTextContent();
        DADName dad = new DADName(unit);

        String application = dad.getApplicationName();
        String contract = dad.getContractName();
        return new DSScope(application, contract);
    }

    /**
     * For example, "a:c1,b" yields (a, c1) and (b, *), and "a:c:d" keeps only (a, c). Parts are
     * not trimmed, so "a, b" gives the application " b". A null or blank string returns an empty
     * list.
     */
    static public List<DSScope> parse(String scopeString) {
        List<DSScope> scopes = new ArrayList<DSScope>();
        if (StringHelper.isNullOrWhiteSpace(scopeString))
            return scopes;

        try {
            for (String s : scopeString.split(",")) {
                String[] ac = s.split(":");

                String application = ac[0];
                String contract = UNSPECIFIED_CONTRACT;
                if (ac.length > 1)
                    contract = ac[1];

                DSScope scope = new DSScope(application, contract);
                scopes.add(scope);
            }
        } catch (Exception ex) {
            throw new RuntimeException("Scope parse error", ex);
        }
        return scopes;
    }

    /**
     * The sample input is empty, so parse returns an empty list and nothing is printed.
     */
    public static void main(String[] args) {

        String scopeString = "";
        for (DSScope scope : DSScope.parse(scopeString)) {
            System.out.println(scope.toString());
        }
    }
}

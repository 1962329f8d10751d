/*
 * Holds an application's identity (client ID, namespace and display name) plus an optional
 * description and contact email, built either directly or from an XML element. load reads the
 * ClientID, Namespace and DisplayName child texts and sets description and email to empty strings.
 * empty() builds an instance whose blank client ID makes isEmpty report true.
 */
package ischool.dsa.client;

import ischool.dsa.utility.XmlUtil;

import org.w3c.dom.Element;

public class DSApplicant {
    private String _clientid;
    private String _namespace;
    private String _displayName;

    // 應用說明
    private String _description;

    // 應用聯絡人 email
    private String _contactEmail;

    public DSApplicant(String clientid, String namespace, String displayName, String description, String contactEmail) {
        init(clientid, namespace, displayName, description, contactEmail);
    }

    public DSApplicant(String clientid, String namespace, String displayName) {
        init(clientid, namespace, displayName, "", "");
    }

    /**
     * Both constructors run through this method, and the three-argument one passes empty strings,
     * not null, for description and contact email.
     */
    private void init(String clientid, String namespace, String displayName, String description, String contactEmail) {
        _clientid = clientid;
        _namespace = namespace;
        _displayName = displayName;
        _description = description;
        _contactEmail = contactEmail;
    }

    public String getClientID() {
        return _clientid;
    }

    public String getNamespace() {
        return _namespace;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getDescription() {
        return _description;
    }

    public String getContactEmail() {
        return _contactEmail;
    }

    /**
     * Emptiness depends only on the client ID, so a null or zero-length ID counts as empty while
     * an ID made only of spaces does not.
     */
    public boolean isEmpty() {
        if (_clientid == null)
            return true;
        if (_clientid.isEmpty())
            return true;
        return false;
    }

    /**
     * Only three child elements are read here, so a loaded applicant always has an empty
     * description and contact email.
     */
    public static DSApplicant load(Element applicantElement) {
        String clientid = XmlUtil.getElementText(applicantElement, "ClientID");
        String namespace = XmlUtil.getElementText(applicantElement, "Namespace");
        String displayName = XmlUtil.getElementText(applicantElement, "DisplayName");

        return new DSApplicant(clientid, namespace, displayName);
    }

    public static DSApplicant empty() {
        return new DSApplicant("", "", "");
    }
}

/*
 * The class has setters and no getters, so its values leave it only through its fields, under the
 * field names as written.
 */
package com.renrivio.renrivio.httpconnection.requestModel;

import java.util.List;

/**
 * Body of the sendgrid mail calls.
 */
public class EmailRequestBody {

    /**
     * Stores the caller's list itself, so later changes to that list show here.
     */
    private List<String> emails;
    private String subject;
    private String html;
    private String from;
    private String notemplate;
    private String imprifyuser_id;

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setNotemplate(String notemplate) {
        this.notemplate = notemplate;
    }

    public void setImprifyuser_id(String imprifyuser_id) {
        this.imprifyuser_id = imprifyuser_id;
    }
}

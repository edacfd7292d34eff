/*
 * Carries the method, data, URL and target of a form submit intercepted in the page, for
 * SubmitListener.
 */
package unnamed;

public final class FormSubmit {
    String method;
    private String data;
    String url;
    private String target;

    public FormSubmit(String httpMethod, String formData, String formUrl, String linkTarget) {
        method = httpMethod;
        data = formData;
        url = formUrl;
        target = linkTarget;
    }
}

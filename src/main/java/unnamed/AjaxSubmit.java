/*
 * Carries the URL and data of an ajax submit intercepted in the page.
 */
package unnamed;

public final class AjaxSubmit {
    String url;
    private String body;

    public AjaxSubmit(String ajaxUrl, String ajaxData) {
        url = ajaxUrl;
        body = ajaxData;
    }
}

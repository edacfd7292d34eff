/*
 * Receives the form submits, ajax submits and link clicks that JsInterface intercepts in page
 * script.
 */
package unnamed;

public interface SubmitListener {
    void onFormSubmit(FormSubmit event);
    void onAjaxSubmit(AjaxSubmit event);
    void onLinkClick(String linkUrl);
}

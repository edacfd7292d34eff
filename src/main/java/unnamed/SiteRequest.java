/*
 * Base for requests built for a site that act as their own ApiCallback and ResponseParser, so one
 * object parses the response and receives its result.
 */
package unnamed;

abstract class SiteRequest extends ApiRequest implements ApiCallback, ResponseParser {
    public SiteRequest(Site site, String controller) {
        super(site, "kurogo", controller);
        this.callback = this;
        this.parser = this;
    }

    public SiteRequest(String url) {
        super(url);
        this.callback = this;
        this.parser = this;
    }
}

// Stand-in for the support library's big-text notification style: setMessage sets the big text;
// category, action, label and value are the event fields that ServiceLocator hands to EventSender.
package unnamed;

public final class ResultEvent extends EventMessage {
    public String category;
    public String action;
    public String label;
    public long value;
    String message;

    public ResultEvent setMessage(String message) {
        this.message = message;
        return this;
    }
}

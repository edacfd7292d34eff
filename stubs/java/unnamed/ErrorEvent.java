// Stand-in for a support-library notification style carrying an event's category, action, label
// and value (see ServiceLocator).
package unnamed;

final class ErrorEvent extends EventMessage {
    String category;
    String action;
    String label;
    long value;
}

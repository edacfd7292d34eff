// Stand-in for a support-library notification style carrying an event's category, action, label,
// value and place (see ServiceLocator).
package unnamed;

final class LocationEvent extends EventMessage {
    String category;
    String action;
    String label;
    long value;
    double latitude;
    double longitude;
}

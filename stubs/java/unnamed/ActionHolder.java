// Stand-in for the support library's notification builder side that takes actions.
package unnamed;

interface ActionHolder {
    void addAction(Action action);
}

// Stand-in for the pull-to-refresh library's per-view-class handler type (see AttacherBuilder's
// and RefreshAttacher's viewHandlers).
package unnamed;

public interface ViewHandler {
}

// Stand-in for the support library's notification style base (ResultEvent, ErrorEvent,
// LocationEvent and MessageListEvent are the styles that ServiceLocator dispatches).
package unnamed;

public abstract class EventMessage {
}

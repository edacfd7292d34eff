// Stand-in for a support-library notification action (see ServiceLocator.addActions).
package unnamed;

/**
 * Empty here, unlike the support library's notification action, which holds an icon, a title and
 * an intent.
 */
final class Action {
}

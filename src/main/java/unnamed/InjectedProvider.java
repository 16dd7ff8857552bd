/*
 * Extends javax.inject.Provider without adding members, so any implementation is still a plain
 * Provider.
 */
package unnamed;

import javax.inject.Provider;

public interface InjectedProvider extends Provider {
}

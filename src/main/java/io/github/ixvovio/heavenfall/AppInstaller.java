/*
 * Contract for installing an app package: the installer reports its waiting phases through Waiting
 * callbacks, and by default it reads the package's library id from inside the package.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;

public interface AppInstaller {
    interface Waiting {
        void needsConfirmation();
        default void installing() {}
        default void waitingToLeave() {}
    }

    default String libraryId(File file) {
        return AppLibraryId.read(file);
    }

    void install(File file, Control control, Waiting status) throws UpdateException;
}

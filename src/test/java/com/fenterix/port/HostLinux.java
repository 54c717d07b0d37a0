package com.fenterix.port;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/** What Robolectric's host leaves out of Android's Os and the app uses: remove(). */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostLinux extends ShadowLinux {
    @Implementation
    protected void remove(String path) throws ErrnoException {
        File file = new File(path);
        if (!file.delete()) throw new ErrnoException("remove", file.exists() ? OsConstants.EACCES : OsConstants.ENOENT);
    }
}

/*
 * Adds nothing to the base FTP service except naming MFTPSettingAct as its settings screen.
 */
package com.ixrolor.qpyplus;

public class FTPServerService extends org.swiftp.FTPServerService {
    @Override
    protected Class<?> getSettingClass() {
        return MFTPSettingAct.class;
    }

}

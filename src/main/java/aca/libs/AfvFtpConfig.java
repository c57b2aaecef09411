/*
 * Mutable settings read by AfvFtpAsyncTask. The host, port, user, password and passive flag are
 * passed to AfvFtp.connect, the default directory receives downloads that match no prefix, and the
 * notification flag gates every notification update. A new instance has empty strings, port 0,
 * active mode and notifications on.
 */
package aca.libs;

public class AfvFtpConfig {
    private String mHost;
    private String mUser;
    private String mPassword;
    /**
     * getLocalFile prepends this value and File.separator, so the empty default turns "a.txt" into
     * "/a.txt".
     */
    private String mDefaultDirectory;
    private int mPort;
    private boolean mPassiveMode;
    private boolean mNotification;

    public AfvFtpConfig() {
        mHost = "";
        mUser = "";
        mPassword = "";
        mDefaultDirectory = "";
        mPort = 0;
        mPassiveMode = false;
        mNotification = true;
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String user) {
        this.mUser = user;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getDefaultDirectory() {
        return mDefaultDirectory;
    }

    public void setDefaultDirectory(String defaultDirectory) {
        this.mDefaultDirectory = defaultDirectory;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        this.mPort = port;
    }

    public boolean isPassiveMode() {
        return mPassiveMode;
    }

    public void setPassiveMode(boolean passiveMode) {
        this.mPassiveMode = passiveMode;
    }

    public boolean isNotification() {
        return mNotification;
    }

    public void setNotification(boolean notification) {
        this.mNotification = notification;
    }
}

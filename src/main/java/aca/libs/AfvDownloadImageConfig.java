package aca.libs;

/**
 * AfvFtpConfig plus the remote directory the images are read from.
 */
public class AfvDownloadImageConfig extends AfvFtpConfig {
    private String mPath = "";

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }
}

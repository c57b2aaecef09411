/*
 * Parameters shared by one provider run. Alias and username can change, so AfvProviderCredential
 * can fill them when they are missing; route, app version, APK name and package name are fixed at
 * construction. Only AfvProviderExport.saveExport requires the route, while the package name and
 * username go into the credential query.
 */
package aca.libs.provider;

public class AfvProviderParam {
    private String mAlias;
    private String mUsername;
    private final String mRoute;
    private final String mAppVersion;
    private final String mApkName;
    private final String mPackageName;

    public AfvProviderParam(String alias, String username, String route, String appVersion, String apkName, String packageName) {
        this.mAlias = alias;
        this.mUsername = username;
        this.mRoute = route;
        this.mAppVersion = appVersion;
        this.mApkName = apkName;
        this.mPackageName = packageName;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String mAlias) {
        this.mAlias = mAlias;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public String getRoute() {
        return mRoute;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getApkName() {
        return mApkName;
    }

    public String getPackageName() {
        return mPackageName;
    }

}

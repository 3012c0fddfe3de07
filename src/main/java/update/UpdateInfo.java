package update;

/**
 * What the update server offers: the installed and the remote version code, the remote version
 * name, the package file name under files/, its SHA-256 and the release notes.
 */
public final class UpdateInfo {
    public final long installedVersion;
    public final long version;
    public final String versionName;
    public final String fileName;
    public final String sha256;
    public final String notes;

    public UpdateInfo(long installedVersion, long version, String versionName, String fileName,
                          String sha256, String notes) {
        this.installedVersion = installedVersion;
        this.version = version;
        this.versionName = versionName;
        this.fileName = fileName;
        this.sha256 = sha256;
        this.notes = notes;
    }
}

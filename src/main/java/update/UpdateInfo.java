package update;

/**
 * What the update server offers: the installed and the remote version code, the remote version
 * name, the package file name under files/, its SHA-256 and the release notes.
 */
public final class UpdateInfo {
    public final long minVersion;
    public final long version;
    public final String versionName;
    public final String fileName;
    public final String sha256;
    public final String notes;

    public UpdateInfo(long minVersion, long version, String versionName, String fileName,
                          String sha256, String notes) {
        this.minVersion = minVersion;
        this.version = version;
        this.versionName = versionName;
        this.fileName = fileName;
        this.sha256 = sha256;
        this.notes = notes;
    }
}

// Stand-in for the license plug-in (not served): the installed key as given.
package hudson.license;

public final class LicenseKeyData {
    private final String rawKey;

    public LicenseKeyData(String rawKey) {
        this.rawKey = rawKey;
    }

    public String getRawKey() {
        return rawKey;
    }
}

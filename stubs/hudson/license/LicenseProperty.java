// Stand-in for the license plug-in (not served): a property that a license carries.
package hudson.license;

public interface LicenseProperty {
}

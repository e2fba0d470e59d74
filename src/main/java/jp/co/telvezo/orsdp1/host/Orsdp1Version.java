/*
 * Holds four version components, each checked to lie in 0 to 65535 in the order major, minor,
 * build, revision. The first bad one is named in the IllegalArgumentException; for example (1, 2,
 * 70000, -1) reports build.
 */
package jp.co.telvezo.orsdp1.host;

public class Orsdp1Version {
    public Orsdp1Version(int major, int minor, int build, int revision) {
        if (validateVersionComponent(major) == false) {
            throw new IllegalArgumentException("major is invalid.");
        }
        if (validateVersionComponent(minor) == false) {
            throw new IllegalArgumentException("minor is invalid.");
        }
        if (validateVersionComponent(build) == false) {
            throw new IllegalArgumentException("build is invalid.");
        }
        if (validateVersionComponent(revision) == false) {
            throw new IllegalArgumentException("revision is invalid.");
        }
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.revision = revision;
    }

    public final int major;
    public final int minor;
    public final int build;
    public final int revision;

    private boolean validateVersionComponent(int value) {
        // 65535 is the largest value that fits in 16 unsigned bits.
        return value >= 0 && value <= 65535;
    }
}

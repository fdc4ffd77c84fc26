package com.selsaria.viewerplus.core.configuration;

/**
 * Supplies the concrete activity, fragment and service classes that the application should use.
 * Callers use the returned Class objects for navigation and component startup instead of referring
 * to fixed implementations directly.
 */
public interface VPClassLoaderInterface {
    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Splash Screen activity required by application
     * afterwards.
     *
     * @return Splash Screen Activity class of currently running application
     */
    Class<?> getSplashScreenActivityClass();

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Newsstand activity required by application
     * afterwards.
     *
     * @return Newsstand Activity class of currently running application
     */
    Class<?> getNewsstandActivityClass();

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Reader activity required by application
     * afterwards.
     *
     * @return Reader Activity class of currently running application
     */
    Class<?> getReaderActivityClass();

    /**
     * Reads the rich text activity class from the manifest meta-data. Like every other getter in
     * this interface, an implementation is expected to return a usable class even when no override
     * is configured, so callers do not need to check for null.
     */
    Class<?> getRichTextActivityClass();

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Issue Summary activity required by application
     * afterwards.
     *
     * @return Summary Activity class of currently running application
     */
    Class<?> getIssueSummaryActivityClass();

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Settings activity required by application
     * afterwards.
     *
     * @return Settings Activity class of currently running application
     */
    Class<?> getSettingsActivityClass();

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Login activity required by application
     * afterwards.
     *
     * @return Login Activity class of currently running application
     */
    Class<?> getLoginActivityClass();

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of User Account activity required by application
     * afterwards.
     *
     * @return User Account Activity class of currently running application
     */
    Class<?> getUserAccountActivityClass();

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Subscription activity required by application
     * afterwards.
     *
     * @return Subscription Activity class of currently running application
     */
    Class<?> getSubscriptionActivityClass();

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Newsstand Fragment required by application
     * afterwards.
     *
     * @return Newsstand Fragment class of currently running application
     */
    Class<?> getNewsstandFragmentClass();

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Settings Fragment required by application
     * afterwards.
     *
     * @return Settings Fragment class of currently running application
     */
    Class<?> getSettingsFragmentClass();

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Login Fragment required by application
     * afterwards.
     *
     * @return Login Fragment class of currently running application
     */
    Class<?> getLoginFragmentClass();

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Issue Download Service required by application
     * afterwards.
     *
     * @return Issue Download Service class of currently running application
     */
    Class<?> getIssueDownloadServiceClass();
}

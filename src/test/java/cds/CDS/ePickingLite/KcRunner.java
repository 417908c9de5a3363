/*
 * Replaces the build system's configuration with fixed paths, so a test run by this runner loads
 * the kclientv40 manifest together with this project's built assets and resource package.
 */
package cds.CDS.ePickingLite;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test as the generic client: the second manifest (package com.milerel.kclientv40) with
 * the same classes and resources.
 */
public class KcRunner extends RobolectricTestRunner {
    public KcRunner(Class<?> test) throws InitializationError {
        super(test);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        // All paths hang off the working directory, so these tests must run from the project root.
        String base = System.getProperty("user.dir");
        properties.setProperty("android_merged_manifest", base + "/src/main/kclientv40/AndroidManifest.xml");
        properties.setProperty("android_merged_assets", base + "/target/assets");
        properties.setProperty("android_resource_apk", base + "/target/kclientv40-resources.ap_");
        properties.setProperty("android_custom_package", "cds.CDS.ePickingLite");
        return properties;
    }
}
